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

public class GameScreen3 extends Menu
{
    private final Spinner layout;
    private final MainScene renderer;
    private GameWorld stats;
    private ProxyWidget currentTask;
    private ProxyWidget pendingTask;
    private MessageBubble controller;
    private final GameScreen2 model;
    private ShadowPainter currentPanel;
    private RegistrationPanel menu;
    private final CenteredPanel mouseHandler;
    private ClickListener listener;
    private final ShadowPainter boardPanel = new ShadowPainter(104.0D,130.0D);
    private final ShadowPainter leftPanel = new ShadowPainter(104.0D,150.0D);
    private final ShadowPainter viewport = new ShadowPainter(104.0D,150.0D);
    private ToggleSwitch options = new OptionsToggle(this, toggleTitleText(8137, 306496334033335L), toggleHintText(8138, 306496334033335L), true);
    private TextLabel2 boardView;
    private ColorBlock ticker;

    @Override
    public void onOpen()
    {
        super.onOpen();

        setActive(this.options.isOn().booleanValue());
    }

    public void setActive(boolean paramBoolean)
    {
        reset();

        if (paramBoolean)
        {
            if (this.currentTask != null)
            {
                AppContext.dispose(this.currentTask);
                this.currentTask = null;
            }
        }
        else if (this.currentTask == null)
            this.currentTask = createTask(this.boardPanel, this.renderer, CenteredLayout.class);
    }

    private void registerListeners() {
        getToolbar().addLabel(this.boardView);
        this.boardView.setOnClick(new CallbackAdapter(this));

        getToolbar().getActions().add(new ManagerAction(this));
    }

    private static Component2[] pool;
    private TextLabel5 meter;
    private ColorAdjustPanel score;
    private ProgressLabel levelLabel;
    private ProgressLabel shieldLabel;
    private ProgressLabel lifeLabel;
    private ProgressLabel titleLabel;
    private ProgressLabel hpLabel;
    private ProgressLabel speedLabel;
    private ProgressLabel goalLabel;
    private ProgressLabel maxLabel;
    private ProgressLabel scoreLabel;
    private ProgressLabel comboLabel;

    public static Component2[] getPool()
    {
        return pool;
    }

    public static void setPool(Component2[] pool)
    {
        GameScreen3.pool = pool;
    }

    public GameWorld getStats()
    {
        return this.stats;
    }

    public void resetSettings()
    {
        ((GameScreen3)ModuleManager2.getModule(GameScreen3.class)).getOptionsToggle().setOn(Boolean.valueOf(false));
        getContainer().setEnabled(true);
    }

    public void startSession()
    {
        try
        {
            reset();
            MessageUtil.clearMessages();
            if (!this.options.isOn())
                this.options.setOn(Boolean.valueOf(false));
        }
        catch (Exception localException) {
            AppController.reportError(localException);
        }
    }

    public MainScene getRenderState()
    {
        return this.renderer;
    }

    /** The social settings, which are loaded again from the server when they change there. */
    public InputHandler getSettings()
    {
        return ConnectionManager.INSTANCE.getInputHandler();
    }

    private void scheduleTask()
    {
        if (this.startTask == null)
            this.startTask = createTask(this, this.controller, ProxyWidget.class);
        showTask(this.startTask);
        this.startTask.setAnchor(getAnchor());
        this.startTask.setExtent(getExtent());
    }

    @Override
    public void refresh()
    {
        super.refresh();
        if (AppController.current.getAccountData().getSelf() == null) {
            return;
        }

        if (AppController.current.getAccountData().getRequests().getIncomingRequests().size() > 0) {
            this.boardView.setText(boardTextWithEntries(8152, 306496334033335L));
        } else {
            this.boardView.setText(boardTextWithoutEntries(8153, 306496334033335L));
        }

        this.boardView.setEnabled(false);

        if (this.options.isOn()) {
            if (ConnectionManager.INSTANCE.getServerState().equals(ServerState.ONLINE))
            {
                if ((AppController.current.getAccountData().getGroups().getInvites().size() > 0) || (AppController.current.getAccountData().getGroups().getHost() != null))
                    setCurrentPanel(this.model);
                else {
                    setCurrentPanel(this.layout);
                }
                this.boardView.setEnabled(true);
            } else {
                setCurrentPanel(this.mouseHandler);
            }

            if (this.pendingTask != null)
                this.currentPanel.setEnabled(false);
            else if (this.currentPanel != null)
                this.currentPanel.setEnabled(true);
        }
        else {
            if (this.currentPanel != null)
                this.currentPanel.setEnabled(false);
            if (!getContainer().isEnabled())
                getContainer().setEnabled(true);
            if (ConnectionManager.INSTANCE.getServerState().equals(ServerState.ONLINE))
                this.boardView.setEnabled(true);
        }
    }

    public GameScreen2 getModel() {
        return this.model;
    }

    public void reset() {
        AppContext.dispose(this);
        this.pendingTask = null;
        this.currentTask = null;
        this.mainTask = null;
        this.startTask = null;

        getToolbar().clear();
    }

    public MessageBubble getController()
    {
        return this.controller;
    }

    @Override
    public void onLayout()
    {
        scheduleTask();
        invalidateLayout();
        super.onLayout();
    }

    private void initComponents()
    {
        this.score = new ColorAdjustPanel(AppController.current.getSettings().tint);
        this.levelLabel = new ProgressLabel(AppController.current.getSettings().level);
        this.shieldLabel = new ProgressLabel(AppController.current.getSettings().shield);
        this.lifeLabel = new ProgressLabel(AppController.current.getSettings().life);
        this.speedLabel = new ProgressLabel(AppController.current.getSettings().speed);

        DataNodeHolder nodes = ConnectionManager.INSTANCE.getSessionManager().getDataNodes();
        this.meter = new TextLabel5(meterText(8143, 306496334033335L), 0.75D, Palette.ACCENT);

        this.goalLabel = new ProgressLabel(nodes.goal);
        this.maxLabel = new ProgressLabel(nodes.max);
        this.scoreLabel = new ProgressLabel(nodes.score);
        this.titleLabel = new ProgressLabel(nodes.title);
        this.comboLabel = new ProgressLabel(nodes.combo);
        this.hpLabel = new ProgressLabel(nodes.hp);

        SessionManager sessionManager = ConnectionManager.INSTANCE.getSessionManager();
        this.entries = new FormField<>(sessionManager.getEntries());
        this.timerLabel = new ProgressLabel(sessionManager.getTimer());
        this.statusLabel = new ProgressLabel(sessionManager.getStatus());
        this.infoLabel = new ProgressLabel(sessionManager.getInfo());

        new LabelledBox(boxTitleText(8144, 306496334033335L), boxHintText(8145, 306496334033335L), 0.9D, 7).bindTo(ClientContext.class);

        addRow(new Component2[] { group(firstGroupText(8146, 306496334033335L), new Component2[] { this.levelLabel, this.score, this.shieldLabel, this.lifeLabel, this.speedLabel, new Button2(AppController.current.getConfig().menuIcon), new InsetBar(90.0D,2.0D,0.5D,4.0D,Palette.FRAME), new ResizablePanel(1.0D, 2.0D), this.meter, this.entries, this.timerLabel, this.statusLabel, this.infoLabel }) });
        addRow(new Component2[] { group(secondGroupText(8147, 306496334033335L), new Component2[] { this.goalLabel, this.maxLabel, this.scoreLabel, this.titleLabel, this.comboLabel, this.hpLabel }) });

        Button2 localButton2 = new Button2(buttonText(8148, 306496334033335L), ConnectionManager.INSTANCE.getSessionManager().getActionIcon(), Palette.ACCENT);

        localButton2.setPadding(20);
        addRow(new Component2[] { localButton2 });
    }

    public SettingsPanel getSettingsPanel()
    {
        return this.model.getSettingsPanel();
    }

    public DetailsPanel getDetailsPanel()
    {
        return this.model.getDetailsPanel();
    }

    public void beginTimer()
    {
        if (this.pendingTask != null)
            clearPending();
        if (this.menu == null)
            this.menu = new RegistrationPanel();
        this.pendingTask = createTask(this.leftPanel, this.menu, CenteredLayout.class);
        getContainer().setEnabled(false);
        this.boardView.setEnabled(false);
    }

    private void configureSprites()
    {
        this.viewport.setFixedHeight(150.0D);
        this.viewport.setBordered(false);
        this.viewport.getHeader().setTitle(viewportTitleText(8141, 306496334033335L));
        this.viewport.add(new ResizablePanel(0.0D, 2.0D), new Object[0]);
        this.viewport.add(this.options, new Object[0]);
        this.viewport.add(new ResizablePanel(1.0D, 4.0D), new Object[0]);
        this.viewport.add(this.boardPanel, new Object[0]);

        this.leftPanel.setFixedHeight(150.0D);
        this.leftPanel.setBordered(false);
        this.leftPanel.getHeader().setTitle(leftPanelTitleText(8142, 306496334033335L));
        this.leftPanel.add(this.viewport, new Object[0]);

        add(this.leftPanel, new Object[0]);
    }

    public GameScreen3()
    {
        super(StringTable.lookup(8135), StringTable.lookup(8136));

        this.renderer = new MainScene();
        this.stats = new GameWorld();

        this.boardView = new TextLabel2(boardLabelText(8139, 306496334033335L), 1.0D, new Color(180,180,180), Color.WHITE, 13.0D, 13.0D);

        this.ticker = new ColorBlock(Palette.FRAME);

        this.model = new GameScreen2();
        this.layout = new Spinner();
        this.mouseHandler = new CenteredPanel();

        this.listener = new GameListener(this);

        setEnabled(false);
        setFixedWidth(103.0D);

        setBordered(false);

        setClosable(true);

        registerListeners();

        initComponents();

        configureSprites();

        setCurrentPanel(this.layout);

        this.boardView.setTooltip(boardHintText(8140, 306496334033335L));
        this.options.setLabels("", "");

        this.controller = new MessageBubble(this);

        addListener(this.listener);

        getToolbar().setOpacity(0.8F);
    }

    private void setCurrentPanel(ShadowPainter paramPanel)
    {
        if (this.currentPanel != paramPanel)
        {
            this.boardPanel.removeAll();
            this.boardPanel.add(paramPanel, new Object[0]);
            this.currentPanel = paramPanel;
            clearPending();
            reset();
        }
    }

    public ToggleSwitch getOptionsToggle()
    {
        return this.options;
    }

    public void cancelPending()
    {
        if (this.pendingTask != null)
            clearPending();
    }

    public void clearPending()
    {
        if (this.pendingTask == null) return;

        getToolbar().clear();

        AppContext.dispose(this.pendingTask);
        this.pendingTask = null;
        getContainer().setEnabled(true);

        this.boardView.setEnabled(true);
    }

    public ProxyWidget createTask(Component2 paramAnchor, Component2 paramContent, Class<? extends ProxyWidget> paramClass)
    {
        ProxyWidget task = ModuleManager2.addComponent(paramAnchor, paramContent, paramClass);

        task.addListener(this.listener);
        return task;
    }

    public Spinner getLayout() {
        return this.layout;
    }

    private ProxyWidget mainTask;
    private ProxyWidget startTask;

    private void refreshMainTask()
    {
        if (this.mainTask == null) {
            this.mainTask = createTask(this.leftPanel, this.stats, CenteredLayout.class);
            getToolbar().showMessage(mainTaskText(8151, 306496334033335L), false);
        }
        else {
            AppContext.dispose(this.mainTask);
            this.mainTask = null;
            getToolbar().clear();
        }
    }

    @Override
    public void updateVisibility()
    {
        if (getParentMenu() == null) {
            boolean bool = ConnectionManager.INSTANCE.getServerState().equals(ServerState.ONLINE);
            for (Component2 item : getItems()) {
                if ((item instanceof IconLabel)) {
                    IconLabel iconLabel = (IconLabel)item;
                    if (iconLabel.getLabel().equals(firstChildKey(8149, 306496334033335L))) {
                        iconLabel.setEnabled(bool);
                        continue;
                    }
                    if (iconLabel.getLabel().equals(secondChildKey(8150, 306496334033335L)))
                        iconLabel.setEnabled(bool);
                }
                else
                {
                    if (!(item instanceof Button2)) {
                        continue;
                    }
                    Button2 button = (Button2)item;
                    button.setEnabled(bool);
                }
            }

            this.meter.setEnabled(bool);
            this.entries.setEnabled(bool);
            this.timerLabel.setEnabled(bool);
            this.statusLabel.setEnabled(bool);
            this.infoLabel.setEnabled(bool);
        }
        super.updateVisibility();
    }

    public ShadowPainter getViewport()
    {
        return this.viewport;
    }

    static ProxyWidget getMainTaskOf(GameScreen3 paramScreen)
    {
        return paramScreen.mainTask;
    }

    static MessageBubble getControllerOf(GameScreen3 paramScreen)
    {
        return paramScreen.controller;
    }

    static void refreshMainTaskOf(GameScreen3 paramScreen)
    {
        paramScreen.refreshMainTask();
    }

    private static final Object[] resolved = new Object[5];
    private static final String[] decoded = new String[5];
    private FormField<FlaggedNode> entries;
    private ProgressLabel timerLabel;
    private ProgressLabel statusLabel;
    private ProgressLabel infoLabel;

    static {
        initCache();

        if (getPool() == null) {
            setPool(new Component2[2]);
        }
    }

    private static void initCache() {
        Object[] resolved = GameScreen3.resolved;
        resolved[0] = "";
        resolved[1] = int.class;
        decoded[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    private static GuardException asRuntime(GuardException failure) {
        return failure;
    }

    // Decodes the cached entry selected by the key once and returns its slot.
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (decoded[index] != null) return index;
        Object cached = resolved[index];
        if (!(cached instanceof String)) return index;
        int shift;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 58; break;
            case 1: shift = 44; break;
            case 2: shift = 3; break;
            case 3: shift = 52; break;
            case 4: shift = 38; break;
            case 5: shift = 4; break;
            case 6: shift = 49; break;
            case 7: shift = 26; break;
            case 8: shift = 24; break;
            case 9: shift = 43; break;
            case 10: shift = 33; break;
            case 11: shift = 17; break;
            case 12: shift = 54; break;
            case 13: shift = 61; break;
            case 14: shift = 11; break;
            case 15: shift = 50; break;
            case 16: shift = 46; break;
            case 17: shift = 59; break;
            case 18: shift = 9; break;
            case 19: shift = 8; break;
            case 20: shift = 53; break;
            case 21: shift = 27; break;
            case 22: shift = 1; break;
            case 23: shift = 12; break;
            case 24: shift = 10; break;
            case 25: shift = 47; break;
            case 26: shift = 13; break;
            case 27: shift = 30; break;
            case 28: shift = 39; break;
            case 29: shift = 63; break;
            case 30: shift = 51; break;
            case 31: shift = 60; break;
            case 32: shift = 48; break;
            case 33: shift = 5; break;
            case 34: shift = 16; break;
            case 35: shift = 25; break;
            case 36: shift = 31; break;
            case 37: shift = 41; break;
            case 38: shift = 6; break;
            case 39: shift = 2; break;
            case 40: shift = 42; break;
            case 41: shift = 18; break;
            case 42: shift = 19; break;
            case 43: shift = 20; break;
            case 44: shift = 22; break;
            case 45: shift = 34; break;
            case 46: shift = 28; break;
            case 47: shift = 37; break;
            case 48: shift = 32; break;
            case 49: shift = 56; break;
            case 50: shift = 7; break;
            case 51: shift = 36; break;
            case 52: shift = 0; break;
            case 53: shift = 62; break;
            case 54: shift = 57; break;
            case 55: shift = 35; break;
            case 56: shift = 14; break;
            case 57: shift = 21; break;
            case 58: shift = 40; break;
            case 59: shift = 45; break;
            case 60: shift = 15; break;
            case 61: shift = 23; break;
            case 62: shift = 55; break;
            default: shift = 29; break;
        }
        int[] mask = new int[6];
        for (int n = 0; n < 6; n++) {
            int part = (int) (key >>> 7 * (5 - n) & 0x7fL) - shift;
            if (part < 0) part += 128;
            mask[n] = part;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int bits = mask[n % mask.length];
            if (bits == 0) break;
            chars[n] ^= bits;
        }
        decoded[index] = new String(chars);
        return index;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) return field;
        }
        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length != paramCount) continue;
            boolean matches = true;
            for (int n = 0; n < paramCount; ++n) {
                if (declaredTypes[n] != paramTypes[n]) { matches = false; break; }
            }
            if (!matches) continue;
            return method;
        }
        return null;
    }

    // Looks in the class itself and, recursively, in its interfaces.
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) return field;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Field inherited = findFieldInHierarchy(interfaces[n], name, type);
                if (inherited != null) return inherited;
            }
        }
        return null;
    }

    // Looks in the class itself and, recursively, in its interfaces.
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) return method;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Method inherited = findMethodInHierarchy(interfaces[n], name, returnType, paramCount, paramTypes);
                if (inherited != null) return inherited;
            }
        }
        return null;
    }

    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object cached = resolved[index];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(decoded[index]);
                resolved[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object cached = resolved[index];
        if (cached instanceof String) {
            String spec = decoded[index];
            int start = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf('\b', start);
            String name = spec.substring(start, end);
            int count = -1;
            int position = end;
            do {
                count++;
                position++;
            } while ((position = spec.indexOf('\b', position)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = count - 1];
            Class returnType = null;
            int cursor = end + 1;
            for (int n = 0; n < count; n++) {
                int next = spec.indexOf('\b', cursor);
                returnType = resolveClass(Long.parseLong(spec.substring(cursor, next), 36));
                if (n < paramCount) {
                    paramTypes[n] = returnType;
                }
                cursor = next + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(222414504897270L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Method method = findMethodInHierarchy(interfaces[n], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(222414504897270L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int n = 0;
            while (n < paramCount) {
                buffer.append(paramTypes[n].getName());
                if (++n < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = resolved[index];
        if (cached instanceof String) {
            String spec = decoded[index];
            int start = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf('\b', start);
            String name = spec.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Field inherited = findFieldInHierarchy(interfaces[n], name, fieldType);
                        if (inherited != null) {
                            resolved[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(222414504897270L);
                }
            }
        }
        return (Field) cached;
    }

    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name, type), type));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // The first character of the site name selects the kind of member handle.
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, long key) {
        char tag = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (tag != '\u00c6' && tag != 'x' && tag != 'K' && tag != 'c') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == 'I') {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (tag == '\u00ce') {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (tag == '\u00c6') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (tag == 'x') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (tag == 'K') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw ((T) thrown);
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = makeHandle(lookup, mutableCallSite, name, type, ((Long) args[args.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static MethodHandle callSiteBootstrap() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(GameScreen3.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodHandle invokeBootstrap() {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, MethodHandles.lookup().findStatic(GameScreen3.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(5, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Links the string call site stored in the given cell and invokes it.
    private static String linkedString(int cell, int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(cell, CallSiteLinker.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String toggleTitleText(int id, long key) {
        return linkedString(0, id, key);
    }

    private static String toggleHintText(int id, long key) {
        return linkedString(2, id, key);
    }

    private static String boardTextWithEntries(int id, long key) {
        return linkedString(3, id, key);
    }

    private static String boardTextWithoutEntries(int id, long key) {
        return linkedString(4, id, key);
    }

    private static String meterText(int id, long key) {
        return linkedString(6, id, key);
    }

    private static String boxTitleText(int id, long key) {
        return linkedString(7, id, key);
    }

    private static String boxHintText(int id, long key) {
        return linkedString(8, id, key);
    }

    private static String firstGroupText(int id, long key) {
        return linkedString(9, id, key);
    }

    private static String secondGroupText(int id, long key) {
        return linkedString(10, id, key);
    }

    private static String buttonText(int id, long key) {
        return linkedString(11, id, key);
    }

    private static String viewportTitleText(int id, long key) {
        return linkedString(12, id, key);
    }

    private static String leftPanelTitleText(int id, long key) {
        return linkedString(13, id, key);
    }

    private static String boardLabelText(int id, long key) {
        return linkedString(14, id, key);
    }

    private static String boardHintText(int id, long key) {
        return linkedString(15, id, key);
    }

    private static String firstChildKey(int id, long key) {
        return linkedString(16, id, key);
    }

    private static String secondChildKey(int id, long key) {
        return linkedString(17, id, key);
    }

    private static String mainTaskText(int id, long key) {
        return linkedString(18, id, key);
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
                19);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // Concurrent callers may link the same cell; the first stored entry wins.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap and checks that it made a call site of the
         * type in args[2]; any other failure becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            MethodHandle makeSite = bootstrap;
            try {
                Object result = makeSite.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            MethodHandle makeConstant = bootstrap;
            try {
                MethodType type = makeConstant.type();
                if (type.parameterCount() < 2
                        || type.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> expected = (Class<?>) args[2];
                return MethodHandles.identity(expected)
                        .invoke(makeConstant.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException original) {
            if (original.getCause() instanceof LinkageError)
                return (LinkageError) original.getCause();
            LinkageError reconstructed = new IncompatibleClassChangeError(
                    original.getMessage());
            if (original instanceof IllegalAccessException)
                reconstructed = new IllegalAccessError(original.getMessage());
            if (original instanceof NoSuchMethodException)
                reconstructed = new NoSuchMethodError(original.getMessage());
            if (original instanceof NoSuchFieldException)
                reconstructed = new NoSuchFieldError(original.getMessage());
            reconstructed.initCause(
                    original.getCause() == null ? original : original.getCause());
            return reconstructed;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown)
                throws T {
            throw (T) thrown;
        }
    }
}
