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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MenuScreen extends ViewBase {

	private static String playerName;
	private static final Object[] constantCache = new Object[5];
	private static final String[] nameCache4 = new String[5];
	private TextLabel5 indicator = new TextLabel5(trigger(585, 289735134647510L));
	private final ShapeNode playButton = new ShapeNode(trigger2(586, 289735134647510L), Color.RED);
	private final ShadowPainter mainRow = new ShadowPainter(104.0, 65.0);
	private final Sprite2 logo;
	private final ShadowPainter topRow, bottomRow, footerRow, buttonRow;
	final AtomicBoolean initialized = new AtomicBoolean(false);
	private final Entity spinner;

	static {
		initStrings();
		if (getPlayerName() != null) {
			setPlayerName("");
		}
	}

	public MenuScreen() {
		topRow = new ShadowPainter(96.0, 18.0);
		bottomRow = new ShadowPainter(96.0, 50.0);
		this.spinner = new Alert(this, trigger3(587, 289735134647510L), 10000L);
		mainRow.setEnabled(false);
		topRow.setEnabled(true);
		bottomRow.setEnabled(true);
		mainRow.getHeader().setText(trigger4(588, 289735134647510L));
		logo = new Sprite2(null, 16.0, 16.0);
		logo.setCentered(true);
		final ShadowPainter painter = new ShadowPainter(104.0, 24.0);
		this.buttonRow = new ShadowPainter(painter.getWidth(), 24.0);
		this.buttonRow.getHeader().setText(trigger5(589, 289735134647510L));
		painter.addChild(this.buttonRow);
		this.indicator = new TextLabel5(AppController.current.getAccount().getName(), 1.0, Color.WHITE);
		this.indicator.setWidth(104.0);
		this.indicator.setHeight(12.0);
		this.indicator.setCentered(true);
		this.buttonRow.addChild(new ShapeBody(0.0, 2.0, 0.0, 0.0, this.indicator),
				new Object[] { trigger6(590, 289735134647510L) });
		this.footerRow = new ShadowPainter(painter.getWidth(), 24.0);
		this.footerRow.getHeader().setText(trigger7(591, 289735134647510L));
		this.footerRow.setVisible(false);
		painter.addChild(this.footerRow);
		this.spinner.getOverlay().setText(trigger8(592, 289735134647510L));
		this.spinner.setDisplayed(false);
		this.spinner.setSpacing(16);
		this.footerRow.addChild(new ResizablePanel((this.footerRow.getWidth() - this.spinner.getWidth()) / 2.0, 0.0),
				new Object[] { trigger9(593, 289735134647510L) });
		this.footerRow.addChild(this.spinner);
		this.footerRow.addChild(new ResizablePanel((this.footerRow.getWidth() - this.spinner.getWidth()) / 2.0 + 4.0, 0.0),
				new Object[] { trigger10(594, 289735134647510L) });
		this.footerRow.addChild(new ColoredBox(this.spinner.getWidth() - 20.0, 1.0, Palette.ACCENT));
		final TextLabel3 refreshButton = new TextLabel3(trigger11(595, 289735134647510L), 0.8, false, Palette.TEXT);
		refreshButton.setMinHeight(10.0);
		refreshButton.setMinWidth(22.0);
		refreshButton.setOnClick(this::updateButtons);
		this.footerRow.addChild(new ResizablePanel((this.footerRow.getWidth() - refreshButton.getWidth()) / 2.0, 3.0));
		this.footerRow.addChild(new ResizablePanel((this.footerRow.getWidth() - refreshButton.getWidth()) / 2.0, 0.0),
				new Object[] { trigger12(596, 289735134647510L) });
		this.footerRow.addChild(refreshButton);
		final TagWidget debugTag = new TagWidget(trigger13(597, 289735134647510L), Palette.TEXT);
		debugTag.setWidth(19.0);
		debugTag.setHeight(10.0);
		debugTag.setScale(0.6);
		debugTag.setStrokeWidth(0.75f);
		debugTag.setActive(true);
		debugTag.setOnClick(() -> {
			Clipboard.copy(AppController.current.getAccount().getName());
			AppController.current.getAlerts().show(
					trigger14(608, 289735134647510L),
					trigger15(609, 289735134647510L)
							+ AppController.current.getAccount().getName(),
					AlertKind.INFO, 5000L);
		});
		final BoxShape quitButton = new BoxShape(trigger16(598, 289735134647510L), 4.0, 4.0, 10.0, 10.0, Palette.ICON,
				Color.WHITE, Palette.TEXT);
		quitButton.setActive(true);
		quitButton.setCenteredHorizontally(true);
		quitButton.setOffsetY(-0.5);
		quitButton.setOnClick(this::updateButtons);
		this.buttonRow.addChild(new ResizablePanel(35.0, 0.0));
		this.buttonRow.addChild(debugTag);
		this.buttonRow.addChild(new ResizablePanel(3.0, 0.0));
		this.buttonRow.addChild(quitButton);
		this.mainRow.addChild(
				new ShapeBody(getWidth() / 2.0 - this.logo.getWidth() / 2.0, 6.0, this.logo));
		final ShadowPainter nameBox = new ShadowPainter(104.0, 26.0);
		nameBox.getHeader().setText(trigger17(599, 289735134647510L));
		this.mainRow.addChild(painter);
		this.topRow.setColor(Palette.PANEL_BACKGROUND);
		final TextLabel5 connectionLabelText = new TextLabel5(trigger18(600, 289735134647510L), 0.8, Palette.LABEL_TEXT);
		connectionLabelText.setHeight(this.topRow.getHeight());
		this.topRow.addChild(connectionLabelText);
		this.playButton.setOnClick(ConnectionManager.INSTANCE::disconnect);
		this.playButton.setMinHeight(10.0);
		this.playButton.setMinWidth(45.0);
		this.playButton.setFillColor(Palette.BUTTON_FILL);
		this.playButton.setBordered(false);
		this.playButton.setBorderWidth(5.0f);
		this.playButton.setActive(true);
		this.playButton.setScale(0.800000011920929);
		this.playButton.setFillColors(Palette.TEXT, Palette.ACCENT);
		this.topRow.addChild(new ShapeBody(4.0, 4.0, this.playButton),
				new Object[] { trigger19(601, 289735134647510L) });
		this.bottomRow.setColor(Palette.PANEL_BACKGROUND);
		this.bottomRow.getHeader().setText(trigger20(602, 289735134647510L));
		this.bottomRow.addChild(new ResizablePanel(0.0, 4.0));
		this.bottomRow.addChild(this.createStatusLabel(ConnectionManager.INSTANCE.getInputHandler().getEnabledOption()));
		final InputHandler inputHandler = ConnectionManager.INSTANCE.getInputHandler();
		final BooleanSetting[] options = { inputHandler.getOnlineSettings(),
				inputHandler.getSizeOption(), inputHandler.getTimerOption() };
		final ProgressLabel controlsCheckButtonLabel = new CheckGroup(this,
				trigger21(603, 289735134647510L), 0.8, null, options);
		controlsCheckButtonLabel.setMinWidth(this.bottomRow.getWidth());
		controlsCheckButtonLabel.setFilled(true);
		controlsCheckButtonLabel.setTextColor(Palette.SECONDARY_TEXT);
		this.bottomRow.addChild(controlsCheckButtonLabel);
		final ShapeNode menuButton = new ShapeNode(trigger22(604, 289735134647510L), 0.8, Palette.SECONDARY_TEXT,
				Palette.BUTTON_BACKGROUND, Palette.TEXT, 7f, 1f, this.bottomRow.getWidth() - 8.0, 14.0);
		menuButton.setBordered(false);
		menuButton.setFillColor(Palette.LABEL_TEXT);
		this.bottomRow.addChild(new ShapeBody(4.0, 2.0, menuButton));
		menuButton.setOnClick(() -> ConnectionScreen.INSTANCE.show());
		final ShadowPainter content = new ShadowPainter(96.0, 75.0);
		content.getHeader().setText(trigger23(605, 289735134647510L));
		content.addChild(this.topRow);
		content.addChild(new ResizablePanel(0.0, 4.0));
		content.addChild(this.bottomRow);
		this.addChildren(new Component2[] { this.mainRow, new ShapeBody(4.0, 0.0, content) });
	}

	private ProgressLabel createStatusLabel(final BooleanSetting option) {
		final ProgressLabel controlsCheckButtonLabel = new ProgressLabel(option.getName18(), 0.8, option);
		controlsCheckButtonLabel.setMinWidth(this.bottomRow.getWidth());
		controlsCheckButtonLabel.setFilled(true);
		controlsCheckButtonLabel.setMinHeight(10.0);
		controlsCheckButtonLabel.setToggleable(true);
		controlsCheckButtonLabel.setTextColor(Palette.SECONDARY_TEXT);
		return controlsCheckButtonLabel;
	}

	static void requestUpdateButtons(MenuScreen screen) {
		screen.updateButtons();
	}

	private void updateButtons() {
		this.buttonRow.setVisible(!this.buttonRow.isEnabledState());
		this.footerRow.setVisible(!this.footerRow.isEnabledState());
	}

	@Override
	public void layoutContent() {
		this.indicator.setText(AppController.current.getAccount().getName());
		this.logo.setEntityId(AppController.current.getAccount().getId());
	}

	@Override
	public void paintOverlay() {
		super.paintOverlay();
		this.indicator.setText(AppController.current.getAccount().getName());
		this.playButton.setText(trigger24(606, 289735134647510L));
		Notifications.drawText(Palette.ICON, (float) this.playButton.getOffsetX() + 6.0f,
				(float) this.playButton.getOffsetY() + 2.0f, trigger25(607, 289735134647510L), 5.0f, 5.0f, false);
	}

	public static String getPlayerName() {
		return MenuScreen.playerName;
	}

	public static void setPlayerName(final String name) {
		MenuScreen.playerName = name;
	}

	private static RenderException unwrap(RenderException exception) {
		return exception;
	}

	private static void initStrings() {
		Object[] cache = constantCache;
		cache[0] = "";
		cache[1] = Integer.TYPE;
		nameCache4[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static Class resolveClass18(long key) {
		int index = decodeName(key);
		Object cached = constantCache[index];
		Class type;
		try {
			if (cached instanceof String) {
				type = Class.forName(nameCache4[index]);
				constantCache[index] = type;
				return type;
			}
		}
		catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		type = (Class) cached;
		return type;
	}

	// Decodes the cached entry selected by the key in place, using a mask derived from the key's low bits.
	private static int decodeName(long key) {
		int index = (int) (key >>> 46);
		if (nameCache4[index] != null) {
			return index;
		}
		Object encoded = constantCache[index];
		if (!(encoded instanceof String)) {
			return index;
		}
		int shift;
		switch ((int) (key >>> 42 & 0x3fL)) {
			case 0: {
				shift = 53;
				break;
			}
			case 1: {
				shift = 18;
				break;
			}
			case 2: {
				shift = 3;
				break;
			}
			case 3: {
				shift = 39;
				break;
			}
			case 4: {
				shift = 45;
				break;
			}
			case 5: {
				shift = 19;
				break;
			}
			case 6: {
				shift = 9;
				break;
			}
			case 7: {
				shift = 22;
				break;
			}
			case 8: {
				shift = 47;
				break;
			}
			case 9: {
				shift = 51;
				break;
			}
			case 10: {
				shift = 23;
				break;
			}
			case 11: {
				shift = 27;
				break;
			}
			case 12: {
				shift = 48;
				break;
			}
			case 13: {
				shift = 12;
				break;
			}
			case 14: {
				shift = 14;
				break;
			}
			case 15: {
				shift = 49;
				break;
			}
			case 16: {
				shift = 26;
				break;
			}
			case 17: {
				shift = 33;
				break;
			}
			case 18: {
				shift = 57;
				break;
			}
			case 19: {
				shift = 63;
				break;
			}
			case 20: {
				shift = 21;
				break;
			}
			case 21: {
				shift = 10;
				break;
			}
			case 22: {
				shift = 60;
				break;
			}
			case 23: {
				shift = 20;
				break;
			}
			case 24: {
				shift = 2;
				break;
			}
			case 25: {
				shift = 4;
				break;
			}
			case 26: {
				shift = 41;
				break;
			}
			case 27: {
				shift = 16;
				break;
			}
			case 28: {
				shift = 25;
				break;
			}
			case 29: {
				shift = 38;
				break;
			}
			case 30: {
				shift = 50;
				break;
			}
			case 31: {
				shift = 11;
				break;
			}
			case 32: {
				shift = 17;
				break;
			}
			case 33: {
				shift = 59;
				break;
			}
			case 34: {
				shift = 58;
				break;
			}
			case 35: {
				shift = 54;
				break;
			}
			case 36: {
				shift = 42;
				break;
			}
			case 37: {
				shift = 37;
				break;
			}
			case 38: {
				shift = 13;
				break;
			}
			case 39: {
				shift = 1;
				break;
			}
			case 40: {
				shift = 8;
				break;
			}
			case 41: {
				shift = 55;
				break;
			}
			case 42: {
				shift = 30;
				break;
			}
			case 43: {
				shift = 0;
				break;
			}
			case 44: {
				shift = 61;
				break;
			}
			case 45: {
				shift = 28;
				break;
			}
			case 46: {
				shift = 40;
				break;
			}
			case 47: {
				shift = 6;
				break;
			}
			case 48: {
				shift = 15;
				break;
			}
			case 49: {
				shift = 7;
				break;
			}
			case 50: {
				shift = 52;
				break;
			}
			case 51: {
				shift = 24;
				break;
			}
			case 52: {
				shift = 31;
				break;
			}
			case 53: {
				shift = 62;
				break;
			}
			case 54: {
				shift = 34;
				break;
			}
			case 55: {
				shift = 46;
				break;
			}
			case 56: {
				shift = 29;
				break;
			}
			case 57: {
				shift = 35;
				break;
			}
			case 58: {
				shift = 44;
				break;
			}
			case 59: {
				shift = 32;
				break;
			}
			case 60: {
				shift = 56;
				break;
			}
			case 61: {
				shift = 5;
				break;
			}
			case 62: {
				shift = 36;
				break;
			}
			default: {
				shift = 43;
				break;
			}
		}
		int[] mask = new int[6];
		for (int i = 0; i < 6; i++) {
			int part = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
			if (part < 0) {
				part += 128;
			}
			mask[i] = part;
		}
		char[] chars = ((String) encoded).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int part = mask[i % mask.length];
			if (part == 0) {
				break;
			}
			chars[i] ^= part;
		}
		nameCache4[index] = new String(chars);
		return index;
	}

	private static Method findMethodRecursive(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method = MenuScreen.findDeclaredMethod13(owner, name, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			int i = 0;
			while (i < interfaces.length) {
				Method inherited;
				if ((inherited = MenuScreen.findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
					return inherited;
				}
				++i;
			}
		}
		return null;
	}

	private static Field findFieldRecursive(Class owner, String name, Class type) {
		Field field = MenuScreen.findDeclaredField15(owner, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			int i = 0;
			while (i < interfaces.length) {
				Field inherited;
				if ((inherited = MenuScreen.findFieldRecursive(interfaces[i], name, type)) != null) {
					return inherited;
				}
				++i;
			}
		}
		return null;
	}

	private static Method findDeclaredMethod13(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			Class[] declaredTypes;
			if (!method.getName().equals(name) || method.getReturnType() != returnType || (declaredTypes = method.getParameterTypes()).length != parameterCount) continue;
			int i = 0;
			while (i < parameterCount) {
				if (declaredTypes[i] != parameterTypes[i]) break;
				++i;
			}
			if (i < parameterCount) continue;
			return method;
		}
		return null;
	}

	private static Field findDeclaredField15(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		int i = 0;
		while (i < fields.length) {
			if (fields[i].getName().equals(name) && fields[i].getType() == type) {
				return fields[i];
			}
			++i;
		}
		return null;
	}

	// Entry layout: owner, name, parameter types and return type, separated by '\b'; classes are base-36 keys.
	private static Method resolveMethod19(long key) {
		int index = decodeName(key);
		Object cached = constantCache[index];
		if (cached instanceof String) {
			String entry = nameCache4[index];
			int start = entry.indexOf(8);
			Class owner = resolveClass18(Long.parseLong(entry.substring(0, start), 36));
			start++;
			int end = entry.indexOf(8, start);
			String name = entry.substring(start, end);
			int count = -1;
			int position = end;
			do {
				count++;
				position++;
			} while ((position = entry.indexOf(8, position)) > -1);
			int parameterCount = count - 1;
			Class[] parameterTypes = new Class[parameterCount];
			Class returnType = null;
			int partStart = end + 1;
			for (int i = 0; i < count; i++) {
				int partEnd = entry.indexOf(8, partStart);
				returnType = resolveClass18(Long.parseLong(entry.substring(partStart, partEnd), 36));
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}
				partStart = partEnd + 1;
			}
			Class current = owner;
			while (true) {
				Method method = findDeclaredMethod13(current, name, returnType, parameterCount, parameterTypes);
				if (method != null) {
					constantCache[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					resolveClass18(260626501789103L);
					break;
				}
			}
			Class searched = owner;
			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes);
						if (method != null) {
							constantCache[index] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass18(260626501789103L);
				}
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			int i = 0;
			while (i < parameterCount) {
				buffer.append(parameterTypes[i].getName());
				if (++i < parameterCount) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cached;
	}

	private static Field resolveField19(long key) {
		int index = decodeName(key);
		Object cached = constantCache[index];
		if (cached instanceof String) {
			String entry = nameCache4[index];
			int start = entry.indexOf(8);
			Class owner = resolveClass18(Long.parseLong(entry.substring(0, start), 36));
			start++;
			int end = entry.indexOf(8, start);
			String name = entry.substring(start, end);
			end++;
			Class type = resolveClass18(Long.parseLong(entry.substring(end), 36));
			Class current = owner;
			while (true) {
				Field field = findDeclaredField15(current, name, type);
				if (field != null) {
					constantCache[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field inherited = findFieldRecursive(interfaces[i], name, type);
						if (inherited != null) {
							constantCache[index] = inherited;
							return inherited;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass18(260626501789103L);
				}
			}
		}
		return (Field) cached;
	}

	private static MethodHandle resolveHandle13(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		MethodHandle methodHandle = null;
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			Class<?> owner;
			if (kind == 'p' || kind == '\u00fd' || kind == '\u00e6' || kind == 'X') {
				field = MenuScreen.resolveField19(key);
				owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class<?> fieldType = field.getType();
				if (kind == 'p') {
					methodHandle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == '\u00fd') {
					methodHandle = lookup.findSetter(owner, memberName, fieldType);
				} else {
					if (kind == '\u00e6') {
						methodHandle = lookup.findStaticGetter(owner, memberName, fieldType);
					} else {
						methodHandle = lookup.findStaticSetter(owner, memberName, fieldType);
					}
				}
			} else {
				method = MenuScreen.resolveMethod19(key);
				owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00d1') {
					methodHandle = lookup.findVirtual(owner, memberName, methodType);
				} else if (kind == '\u00dd') {
					methodHandle = lookup.findStatic(owner, memberName, methodType);
				} else {
					methodHandle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			}
			methodHandle = MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, Long.TYPE);
			return methodHandle;
		}
		catch (Exception exception) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString());
			throw new RuntimeException(stringBuilder.toString());
		}
	}

	private static Object invokeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
		try {
			MethodHandle methodHandle = MenuScreen.resolveHandle13(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
			return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		}
		catch (Throwable thrown) {
			throw MenuScreen.rethrow(thrown);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite mutableCallSite = new MutableCallSite(type);
		try {
			MethodHandle methodHandle = MethodHandles.insertArguments(MenuScreen.bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name, type);
			methodHandle = MethodHandles.explicitCastArguments(methodHandle, type);
			mutableCallSite.setTarget(methodHandle);
			return mutableCallSite;
		}
		catch (Exception exception) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static MethodHandle bootstrapHandle1() {
		CallSiteLinker linker = CallSiteLinker.cells.get(3);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(MenuScreen.class, "", MenuScreen.bootstrapType1()), null);
			}
			catch (ReflectiveOperationException reflectiveOperationException) {
				linker = CallSiteLinker.keep(3, null, CallSiteLinker.failure(reflectiveOperationException));
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(3, null, linkageError);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodHandle bootstrapHandle0() {
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(MenuScreen.class, "", MenuScreen.bootstrapType0()), null);
			}
			catch (ReflectiveOperationException reflectiveOperationException) {
				linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodType bootstrapType1() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType bootstrapType0() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringType() {
		Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	private static String trigger(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(0, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(0, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger2(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(2, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(2, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger3(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(4);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(4, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(4, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger4(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(5);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(5, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(5, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger5(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(6);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(6, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(6, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger6(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(7);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(7, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(7, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger7(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(8);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(8, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(8, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger8(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(9);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(9, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(9, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger9(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(10);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(10, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(10, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger10(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(11);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(11, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(11, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger11(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(12);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(12, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(12, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger12(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(13);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(13, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(13, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger13(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(14);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(14, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(14, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger14(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(15);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(15, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(15, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger15(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(16);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(16, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(16, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger16(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(17);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(17, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(17, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger17(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(18);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(18, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(18, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger18(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(19);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(19, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(19, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger19(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(20);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(20, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(20, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger20(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(21);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(21, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(21, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger21(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(22);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(22, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(22, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger22(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(23);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(23, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(23, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger23(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(24);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(24, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(24, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger24(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(25);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(25, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(25, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String trigger25(int index, long key) {
		CallSiteLinker linker = CallSiteLinker.cells.get(26);
		if (linker == null) {
			try {
				linker = CallSiteLinker.keep(26, CallSiteLinker.site(MenuScreen.bootstrapHandle0(), MethodHandles.lookup(), "", MenuScreen.stringType()), null);
			}
			catch (LinkageError linkageError) {
				linker = CallSiteLinker.keep(26, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	// Caches each lazily linked call site or handle, or the linkage error that prevented it.
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(27);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object ... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (((CallSite) made).getTarget().type().equals(arguments[2])) {
					return made;
				}
				throw new WrongMethodTypeException();
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(thrown.getMessage());
			}
			linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return linkageError;
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
