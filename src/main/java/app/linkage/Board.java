package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Board extends Module implements Toggleable {
    private BooleanSetting timer;
    private final DecimalValue delayThreshold = DecimalValue.create(this, decodeString0(3824, 287143945272519L), decodeString1(3825, 287143945272519L), "", 0.0, 110.0, 300.0);
    private final SettingsGroup slotProvider;
    private final Queue<ViewportRequest> clickQueue = new ConcurrentLinkedQueue<ViewportRequest>();
    private final Timer clickDelay = new Timer();
    private final HashMap<Class, Comparator> comparators = new HashMap<Class, Comparator>();
    private final List<Integer> lockedSlots = new ArrayList<Integer>();
    private boolean ready;
    private boolean needsRefresh;
    private boolean hasMoved;
    private final ChoiceGroup stateMachine;
    private final OptionItem idleState;
    private final OptionItem movingState;

    public Board() {
        super(Strings.get(3822), -6656, ModuleCategory.swatchK, Strings.get(3823));
        this.idleState = new OptionItem(decodeString2(3826, 287143945272519L));
        this.movingState = new OptionItem(decodeString3(3827, 287143945272519L));
        this.stateMachine = ChoiceGroup.create(this, decodeString4(3828, 287143945272519L), this.idleState, this.idleState, this.movingState);
        this.timer = BooleanSetting.create(this, decodeString5(3829, 287143945272519L), true);
        this.ready = true;
        this.hasMoved = false;
        this.slotProvider = SettingsGroup.of(this, decodeString6(3830, 287143945272519L));
        this.stateMachine.bindVisibility(this.timer, this.movingState);
        this.registerListeners(this.stateMachine, this.timer, this.delayThreshold, this.slotProvider);
        this.registerSortStrategies();
    }

    private void registerSortStrategies() {
        DamageComparator damageSort = new DamageComparator(this);
        ProtectionComparator protectionSort = new ProtectionComparator(this);
        EfficiencyComparator efficiencySort = new EfficiencyComparator(this);
        UnbreakingComparator unbreakingSort = new UnbreakingComparator(this);
        MaterialComparator materialSort = new MaterialComparator(this);
        this.comparators.put(Constants.SWORD_ITEM, damageSort);
        this.comparators.put(Constants.AXE_ITEM, damageSort);
        this.comparators.put(Constants.ARMOR_ITEM, protectionSort);
        this.comparators.put(Constants.SHIELD_ITEM, protectionSort);
        this.comparators.put(Constants.PICKAXE_ITEM, efficiencySort);
        this.comparators.put(Constants.BOW_ITEM, unbreakingSort);
        this.comparators.put(Constants.BLOCK_ITEM, materialSort);
    }

    @MethodHint
    public void onTick(TickEvent event) {
        if (Boolean.valueOf(AppController.current.getModuleManager().isBlocked(Board.class)).booleanValue()) {
            this.clickQueue.clear();
            this.clickDelay.reset();
            this.lockedSlots.clear();
            return;
        }
        if (Boolean.valueOf(AppController.current.getTaskManager().isBusy()).booleanValue()) {
            this.clickQueue.clear();
            this.clickDelay.reset();
            this.lockedSlots.clear();
            return;
        }
        if (Boolean.valueOf(Settings.getPlayer().getActionState().isActive()).booleanValue()) {
            return;
        }
        if (Boolean.valueOf(this.needsRefresh).booleanValue()) {
            this.finishCycle();
            return;
        }
        if (!Boolean.valueOf(Settings.getScreen().isOf(Constants.CONTAINER_SCREEN)).booleanValue() || !Boolean.valueOf(this.stateMachine.getValue() == this.movingState).booleanValue() || Boolean.valueOf(this.timer.getValue()).booleanValue()) {
            if (!Boolean.valueOf(Settings.getScreen().isOf(Constants.INVENTORY_SCREEN)).booleanValue() && (Boolean.valueOf(this.stateMachine.getValue() == this.idleState).booleanValue() || Boolean.valueOf(this.timer.getValue()).booleanValue() && Boolean.valueOf(this.ready).booleanValue())) {
                if (Boolean.valueOf(this.ready).booleanValue()) {
                    Connection chestRect = Settings.getNetwork().getConnection();
                    if (Config3.getCachedValue() >= 35) {
                        PacketSender.openInventory(chestRect);
                    } else {
                        PacketSender.sendOpenInventory(chestRect, true);
                        PacketSender.sendInventoryState(chestRect, false, false);
                    }
                    return;
                }
                if (Boolean.valueOf(this.stateMachine.getValue() == this.idleState).booleanValue()) {
                    this.setPaused(false);
                }
                return;
            }
            this.ready = false;
            this.needsRefresh = false;
            if (this.clickQueue.size() > 0) {
                if (!Boolean.valueOf(this.clickDelay.hasElapsed(this.delayThreshold.getValue().intValue())).booleanValue()) {
                    return;
                }
                this.clickQueue.poll().execute();
                this.clickDelay.reset();
                this.hasMoved = true;
                return;
            }
            Chest chest = Settings.getScreen().isOf(Constants.INVENTORY_SCREEN) ? new ViewState(Settings.getScreen()).getContainer() : Settings.getPlayer().getContainer();
            List<SlotFilter> constraints = this.slotProvider.getValues();
            boolean changed = false;
            if (constraints.size() == 9) {
                for (int i = 0; i < 9; ++i) {
                    SlotFilter definition = constraints.get(i);
                    int slotId = 36 + i;
                    ScoreAccessor sourceSlot = chest.getSlot(slotId);
                    ScoreAccessor destSlot = this.findBestSlot(sourceSlot, definition);
                    if (!Boolean.valueOf(destSlot != null).booleanValue()) continue;
                    ValueHandle sourceHandle = sourceSlot.getStack();
                    ValueHandle destHandle = destSlot.getStack();
                    if (Boolean.valueOf(destSlot.equals(sourceSlot)).booleanValue()) {
                        this.lockedSlots.add(slotId);
                        if (Boolean.valueOf(sourceHandle.hasItem()).booleanValue() && Boolean.valueOf(sourceHandle.getCount() < sourceHandle.getMaxCount()).booleanValue()) {
                            List<ScoreAccessor> others = this.findMatchingSlots(chest, sourceSlot, definition);
                            if (!others.isEmpty()) {
                                destSlot = others.get(0);
                            }
                        }
                    }
                    if (Boolean.valueOf(destSlot.equals(sourceSlot)).booleanValue()) continue;
                    if (!Boolean.valueOf(this.timer.getValue()).booleanValue() || Boolean.valueOf(Settings.getScreen().isOf(Constants.INVENTORY_SCREEN)).booleanValue()) {
                        this.lockedSlots.add(slotId);
                        this.lockedSlots.add(destSlot.getIndex());
                        int totalProjectedDamage = 0;
                        if (Boolean.valueOf(sourceHandle.hasItem()).booleanValue()) {
                            totalProjectedDamage += sourceHandle.getMaxCount();
                        }
                        boolean useSwap = !Boolean.valueOf(this.isSlotLocked(sourceSlot)).booleanValue();
                        boolean useShiftClick = Boolean.valueOf(this.isFirstFilledHotbar(i)).booleanValue() && Boolean.valueOf(destSlot.getIndex() < 36).booleanValue();
                        ClickType2 action = useShiftClick != false ? ClickType2.SHIFTCLICK : (useSwap != false ? ClickType2.SWAP : ClickType2.MOVE);
                        SlotMover moverOne = new SlotMover(action, destSlot.getIndex(), slotId);
                        moverOne.enqueue(chest.getWindowId(), this.clickQueue);
                        if (Boolean.valueOf((totalProjectedDamage += destHandle.getCount()) > destHandle.getMaxCount()).booleanValue()) {
                            SlotMover moverTwo = new SlotMover(ClickType2.CLICK, destSlot.getIndex(), slotId);
                            moverTwo.enqueue(chest.getWindowId(), this.clickQueue);
                        }
                        changed = true;
                        break;
                    }
                    ready = true;
                    needsRefresh = false;
                    return;
                }
            }
            if (!Boolean.valueOf(changed).booleanValue() && Boolean.valueOf(this.stateMachine.getValue() == this.idleState).booleanValue()) {
                this.needsRefresh = true;
                this.clickDelay.reset();
            }
            if (!Boolean.valueOf(this.hasMoved).booleanValue()) {
                return;
            }
            if (!Boolean.valueOf(this.stateMachine.getValue() == this.movingState).booleanValue()) {
                return;
            }
            if (Boolean.valueOf(this.timer.getValue()).booleanValue() && Boolean.valueOf(this.clickQueue.isEmpty()).booleanValue()) {
                this.needsRefresh = true;
            }
        }
    }

    private void finishCycle() {
        ValueHandle itemHandle = Settings.getPlayer().getInventory().getCursorStack();
        if (Boolean.valueOf(itemHandle.hasItem()).booleanValue() && Boolean.valueOf(this.tryStartClick()).booleanValue()) {
            this.needsRefresh = false;
            return;
        }
        if (Boolean.valueOf(this.stateMachine.getValue() == this.idleState).booleanValue()) {
            this.setPaused(false);
        }
        if (!Boolean.valueOf(Settings.getScreen().isClosed()).booleanValue()) {
            Settings.getPlayer().closeScreen();
            this.needsRefresh = false;
        }
        this.clickQueue.clear();
        this.clickDelay.reset();
        this.lockedSlots.clear();
        this.needsRefresh = false;
        this.hasMoved = false;
    }

    private boolean tryStartClick() {
        OpenScreen gui = Settings.getScreen();
        if (!Boolean.valueOf(gui.isOf(Constants.INVENTORY_SCREEN)).booleanValue()) {
            return false;
        }
        Chest chest = new ViewState(gui).getContainer();
        for (int i = 9; i < 36; ++i) {
            ValueHandle handle = chest.getSlot(i).getStack();
            if (!Boolean.valueOf(handle.isEmpty()).booleanValue()) continue;
            SlotMover mover = new SlotMover(ClickType2.CLICK, i, 0);
            mover.enqueue(chest.getWindowId(), this.clickQueue);
            return true;
        }
        return false;
    }

    private List<ScoreAccessor> findMatchingSlots(Chest chest, ScoreAccessor targetSlot, SlotFilter constraint) {
        List<ScoreAccessor> slots = chest.getSlots();
        ArrayList<ScoreAccessor> results = new ArrayList<ScoreAccessor>();
        if (!Boolean.valueOf(targetSlot.getStack().hasItem()).booleanValue()) {
            return results;
        }
        for (int i = 9; i < slots.size(); ++i) {
            ScoreAccessor slot = chest.getSlot(i);
            ValueHandle handle = slot.getStack();
            if (!Boolean.valueOf(handle.hasItem()).booleanValue()) continue;
            if (!Boolean.valueOf(constraint.matches(handle)).booleanValue()) continue;
            if (Boolean.valueOf(this.lockedSlots.contains(i)).booleanValue()) continue;
            results.add(slot);
        }
        return results;
    }

    private ScoreAccessor findBestSlot(ScoreAccessor sourceSlot, SlotFilter constraint) {
        Chest chest = Settings.getScreen().isOf(Constants.CONTAINER_SCREEN) ? new ViewState(Settings.getScreen()).getContainer() : Settings.getPlayer().getContainer();
        ArrayList<ScoreAccessor> candidates = new ArrayList<ScoreAccessor>();
        if (Boolean.valueOf(constraint.matches(sourceSlot.getStack())).booleanValue()) {
            candidates.add(sourceSlot);
        }
        for (ScoreAccessor slot : chest.getSlots()) {
            if (!Boolean.valueOf(constraint.matches(slot.getStack())).booleanValue()) continue;
            if (Boolean.valueOf(this.lockedSlots.contains(slot.getIndex())).booleanValue()) continue;
            if (Boolean.valueOf(candidates.contains(slot)).booleanValue()) continue;
            candidates.add(slot);
        }
        if (candidates.isEmpty()) {
            return null;
        }
        if (Boolean.valueOf(constraint.isSorted()).booleanValue()) {
            Class comparatorKey = constraint.getTarget().getValue().getClass();
            if (this.comparators.containsKey(comparatorKey)) {
                Comparator<ScoreAccessor> comparator = this.comparators.get(comparatorKey);
                candidates.sort(comparator);
                Collections.reverse(candidates);
                if (Boolean.valueOf(constraint.matches(sourceSlot.getStack())).booleanValue() && Boolean.valueOf(comparator.compare(candidates.get(0), sourceSlot) == 0).booleanValue()) {
                    return null;
                }
            }
        }
        return candidates.get(0);
    }

    private boolean isSlotLocked(ScoreAccessor slot) {
        ValueHandle handle = slot.getStack();
        if (Boolean.valueOf(handle.hasItem()).booleanValue()) {
            return Boolean.valueOf(handle.getItem().isLocked()).booleanValue();
        }
        return false;
    }

    private boolean isFirstFilledHotbar(int index) {
        Chest chest = Settings.getScreen().isOf(Constants.CONTAINER_SCREEN) ? new ViewState(Settings.getScreen()).getContainer() : Settings.getPlayer().getContainer();
        for (int i = 0; i < 9; ++i) {
            ScoreAccessor slot = chest.getSlot(36 + i);
            if (!Boolean.valueOf(slot.getStack().isEmpty()).booleanValue()) continue;
            return i == index;
        }
        return false;
    }

    public boolean isActive() {
        if (!Boolean.valueOf(this.isPlayerReady()).booleanValue()) {
            return false;
        }
        if (!Boolean.valueOf(this.clickQueue.size() > 0).booleanValue()) {
            return false;
        }
        if (Boolean.valueOf(this.timer.getValue()).booleanValue()) {
            return true;
        }
        if (!Boolean.valueOf(Settings.getScreen().isClosed()).booleanValue()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isIdle() {
        return Boolean.valueOf(this.stateMachine.getValue() == this.idleState).booleanValue();
    }

    @Override
    public void reset() {
        super.reset();
        this.ready = false;
        this.needsRefresh = false;
        this.clickQueue.clear();
        this.clickDelay.reset();
        this.lockedSlots.clear();
    }

    @Override
    public void resetState() {
        if (Boolean.valueOf(this.stateMachine.getValue() == this.idleState).booleanValue()) {
            this.ready = true;
            this.needsRefresh = false;
        } else {
            this.ready = false;
            this.needsRefresh = false;
        }
        this.clickQueue.clear();
        this.clickDelay.reset();
        this.lockedSlots.clear();
    }

    private static final Object[] cache = new Object[5];
    private static final String[] stringCache = new String[5];

    static {
        Board.cache[0] = "";
        Board.cache[1] = Integer.TYPE;
        Board.stringCache[1] = "java/lang/Integer";
        Board.cache[2] = "";
        Board.cache[3] = "";
        Board.cache[4] = "";
    }

    private static Method findMethod(final Class type, final String name, final Class rc, final int n, final Class[] array) {
        Method m = findDeclaredMethod(type, name, rc, n, array);
        if (m != null) {
            return m;
        }
        final Class[] iv = type.getInterfaces();
        if (iv != null) {
            for (int i = 0; i < iv.length; ++i) {
                m = findMethod(iv[i], name, rc, n, array);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(final Class type, final String name, final Class rc, final int n, final Class[] array) {
        final Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            final Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == rc) {
                final Class[] pv = method.getParameterTypes();
                if (pv.length == n) {
                    int j = 0;
                    while (j < n) {
                        if (pv[j] != array[j]) {
                            break;
                        }
                        ++j;
                    }
                    if (j == n) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Field findField(final Class type, final String name, final Class fc) {
        Field f = findDeclaredField(type, name, fc);
        if (f != null) {
            return f;
        }
        final Class[] iv = type.getInterfaces();
        if (iv != null) {
            for (int i = 0; i < iv.length; ++i) {
                f = findField(iv[i], name, fc);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(final Class type, final String name, final Class fc) {
        final Field[] fields = type.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            final Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == fc) {
                return field;
            }
        }
        return null;
    }

    private static Method resolveMethod(final long n) {
        int index = decodeIndex(n);
        if (Board.cache[index] instanceof String) {
            final String s0 = Board.stringCache[index];
            int p0 = s0.indexOf(8);
            Class owner = resolveClass(Long.parseLong(s0.substring(0, p0), 36));
            int p1 = s0.indexOf(8, ++p0);
            final String name = s0.substring(p0, p1);
            final int nameEnd = p1;
            // count the separator-terminated class keys after the name (parameters plus return type)
            int p2 = -1;
            while (true) {
                ++p2;
                ++p1;
                p1 = s0.indexOf(8, p1);
                if (p1 > -1) {
                    continue;
                }
                break;
            }
            Class rc = null;
            final Class[] ac = new Class[p2 - 1];
            p0 = nameEnd + 1;
            for (int i = 0; i < p2; ++i) {
                p1 = s0.indexOf(8, p0);
                rc = resolveClass(Long.parseLong(s0.substring(p0, p1), 36));
                if (i < ac.length) {
                    ac[i] = rc;
                }
                p0 = p1 + 1;
            }
            Class type = owner;
            while (true) {
                final Method method = findDeclaredMethod(type, name, rc, ac.length, ac);
                if (method != null) {
                    Board.cache[index] = method;
                    return method;
                }
                if (type.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((type = type.getSuperclass()) == null) {
                    type = resolveClass(216194045461984L);
                    break;
                }
            }
            type = owner;
            while (true) {
                final Class[] iv = type.getInterfaces();
                if (iv != null) {
                    for (int i = 0; i < iv.length; ++i) {
                        final Method method = findMethod(iv[i], name, rc, ac.length, ac);
                        if (method != null) {
                            Board.cache[index] = method;
                            return method;
                        }
                    }
                }
                if (type.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((type = type.getSuperclass()) == null) {
                    type = resolveClass(216194045461984L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rc.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < ac.length) {
                sb.append(ac[i].getName());
                if (++i < ac.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)Board.cache[index];
    }

    private static Field resolveField(final long n) {
        int index = decodeIndex(n);
        if (Board.cache[index] instanceof String) {
            final String s0 = Board.stringCache[index];
            int p0 = s0.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s0.substring(0, p0), 36));
            int p1 = s0.indexOf(8, ++p0);
            final String name = s0.substring(p0, p1);
            ++p1;
            final Class fc = resolveClass(Long.parseLong(s0.substring(p1), 36));
            Class type = owner;
            while (true) {
                Field f = findDeclaredField(type, name, fc);
                if (f != null) {
                    Board.cache[index] = f;
                    return f;
                }
                final Class[] iv = type.getInterfaces();
                if (iv != null) {
                    for (int i = 0; i < iv.length; ++i) {
                        f = findField(iv[i], name, fc);
                        if (f != null) {
                            Board.cache[index] = f;
                            return f;
                        }
                    }
                }
                if (type.getName().equals("java.lang.Object")) {
                    break;
                }
                type = type.getSuperclass();
                if (type == null) {
                    type = resolveClass(216194045461984L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fc.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field)Board.cache[index];
    }

    private static Class resolveClass(final long n) {
        final int p0 = decodeIndex(n);
        try {
            if (Board.cache[p0] instanceof String) {
                final Class loaded = Class.forName(Board.stringCache[p0]);
                Board.cache[p0] = loaded;
                return loaded;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)Board.cache[p0];
    }

    private static MethodHandle createHandle(final MethodHandles.Lookup lk, final MutableCallSite cs, final String callSiteName, final MethodType type, final long n) {
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh = null;
            final char k = callSiteName.charAt(0);
            if (k != 250 && k != 73 && k != 104 && k != 223) {
                method = resolveMethod(n);
                final Class rc = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (k == 224) {
                    mh = lk.findVirtual(rc, name, mtype);
                }
                else if (k == 72) {
                    mh = lk.findStatic(rc, name, mtype);
                }
                else {
                    mh = lk.findSpecial(rc, name, mtype, rc);
                }
            }
            else {
                field = resolveField(n);
                final Class owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class type2 = field.getType();
                if (k == 250) {
                    mh = lk.findGetter(owner, name, type2);
                }
                else if (k == 73) {
                    mh = lk.findSetter(owner, name, type2);
                }
                else if (k == 104) {
                    mh = lk.findStaticGetter(owner, name, type2);
                }
                else {
                    mh = lk.findStaticSetter(owner, name, type2);
                }
            }
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
            return mh;
        }
        catch (Exception e) {
            final StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeBootstrap(final MethodHandles.Lookup lk, final MutableCallSite cs, final String callSiteName, final MethodType type, final Object[] args) {
        try {
            final long key = (long)args[args.length - 1];
            final MethodHandle mh = createHandle(lk, cs, callSiteName, type, key);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            final Object ret = mh.asSpreader(Object[].class, args.length).invoke(args);
            return ret;
        }
        catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static CallSite bootstrapCallSite(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            final MethodHandle bootstrap = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrap, 0, caller, callSite, name, type), type));
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
        return callSite;
    }

    private static final class CallSiteLinker
    {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinker keep(final int n, final Object linkedValue, final LinkageError linkageError) {
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(linkedValue, linkageError));
            return CallSiteLinker.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(9);
        }
        
        static Object createSite(final MethodHandle bootstrap, final Object[] array) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(array);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object createConstant(final MethodHandle bootstrap, final Object[] array) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<Object>)array[2]).invoke(bootstrap.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException passThrough(final Throwable t) throws T {
            throw (T)t;
        }
    }
    
    // Decrypts the cached string for this key on first use and returns its slot index.
    private static int decodeIndex(final long n) {
        final int index = (int)(n >>> 46);
        if (Board.stringCache[index] != null) {
            return index;
        }
        final Object encoded = Board.cache[index];
        if (!(encoded instanceof String)) {
            return index;
        }
        int shift;
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: {
                shift = 57;
                break;
            }
            case 1: {
                shift = 29;
                break;
            }
            case 2: {
                shift = 14;
                break;
            }
            case 3: {
                shift = 56;
                break;
            }
            case 4: {
                shift = 61;
                break;
            }
            case 5: {
                shift = 54;
                break;
            }
            case 6: {
                shift = 48;
                break;
            }
            case 7: {
                shift = 52;
                break;
            }
            case 8: {
                shift = 30;
                break;
            }
            case 9: {
                shift = 25;
                break;
            }
            case 10: {
                shift = 26;
                break;
            }
            case 11: {
                shift = 62;
                break;
            }
            case 12: {
                shift = 20;
                break;
            }
            case 13: {
                shift = 53;
                break;
            }
            case 14: {
                shift = 3;
                break;
            }
            case 15: {
                shift = 42;
                break;
            }
            case 16: {
                shift = 8;
                break;
            }
            case 17: {
                shift = 13;
                break;
            }
            case 18: {
                shift = 27;
                break;
            }
            case 19: {
                shift = 55;
                break;
            }
            case 20: {
                shift = 41;
                break;
            }
            case 21: {
                shift = 22;
                break;
            }
            case 22: {
                shift = 9;
                break;
            }
            case 23: {
                shift = 19;
                break;
            }
            case 24: {
                shift = 1;
                break;
            }
            case 25: {
                shift = 59;
                break;
            }
            case 26: {
                shift = 50;
                break;
            }
            case 27: {
                shift = 51;
                break;
            }
            case 28: {
                shift = 58;
                break;
            }
            case 29: {
                shift = 49;
                break;
            }
            case 30: {
                shift = 36;
                break;
            }
            case 31: {
                shift = 39;
                break;
            }
            case 32: {
                shift = 12;
                break;
            }
            case 33: {
                shift = 32;
                break;
            }
            case 34: {
                shift = 2;
                break;
            }
            case 35: {
                shift = 17;
                break;
            }
            case 36: {
                shift = 15;
                break;
            }
            case 37: {
                shift = 7;
                break;
            }
            case 38: {
                shift = 21;
                break;
            }
            case 39: {
                shift = 28;
                break;
            }
            case 40: {
                shift = 43;
                break;
            }
            case 41: {
                shift = 44;
                break;
            }
            case 42: {
                shift = 23;
                break;
            }
            case 43: {
                shift = 0;
                break;
            }
            case 44: {
                shift = 37;
                break;
            }
            case 45: {
                shift = 47;
                break;
            }
            case 46: {
                shift = 6;
                break;
            }
            case 47: {
                shift = 46;
                break;
            }
            case 48: {
                shift = 38;
                break;
            }
            case 49: {
                shift = 34;
                break;
            }
            case 50: {
                shift = 45;
                break;
            }
            case 51: {
                shift = 11;
                break;
            }
            case 52: {
                shift = 31;
                break;
            }
            case 53: {
                shift = 4;
                break;
            }
            case 54: {
                shift = 33;
                break;
            }
            case 55: {
                shift = 24;
                break;
            }
            case 56: {
                shift = 10;
                break;
            }
            case 57: {
                shift = 18;
                break;
            }
            case 58: {
                shift = 35;
                break;
            }
            case 59: {
                shift = 16;
                break;
            }
            case 60: {
                shift = 60;
                break;
            }
            case 61: {
                shift = 5;
                break;
            }
            case 62: {
                shift = 40;
                break;
            }
            default: {
                shift = 63;
                break;
            }
        }
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int key = (int)(n >>> 7 * (5 - i) & 0x7FL) - shift;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        final char[] chars = ((String)encoded).toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            final int key = keys[j % keys.length];
            if (key == 0) {
                break;
            }
            chars[j] ^= key;
        }
        Board.stringCache[index] = new String(chars);
        return index;
    }
    
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    private static String decodeString0(int index, final long n) {
        CallSiteLinker cs = CallSiteLinker.cells.get(0);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(0, CallSiteLinker.createSite(bootstrapCallSiteHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteLinker cs = CallSiteLinker.cells.get(1);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Board.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                cs = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cs.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    private static String decodeString1(int index, final long n) {
        CallSiteLinker cs = CallSiteLinker.cells.get(2);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(2, CallSiteLinker.createSite(bootstrapCallSiteHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeString2(int index, final long n) {
        CallSiteLinker cs = CallSiteLinker.cells.get(3);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(3, CallSiteLinker.createSite(bootstrapCallSiteHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeString3(int index, final long n) {
        CallSiteLinker cs = CallSiteLinker.cells.get(4);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(4, CallSiteLinker.createSite(bootstrapCallSiteHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeString4(int index, final long n) {
        CallSiteLinker cs = CallSiteLinker.cells.get(5);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(5, CallSiteLinker.createSite(bootstrapCallSiteHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeString5(int index, final long n) {
        CallSiteLinker cs = CallSiteLinker.cells.get(6);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(6, CallSiteLinker.createSite(bootstrapCallSiteHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeString6(int index, final long n) {
        CallSiteLinker cs = CallSiteLinker.cells.get(7);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(7, CallSiteLinker.createSite(bootstrapCallSiteHandle(), new Object[] { MethodHandles.lookup(), "", stringType() }), null);
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinker cs = CallSiteLinker.cells.get(8);
        if (cs == null) {
            try {
                cs = CallSiteLinker.keep(8, MethodHandles.lookup().findStatic(Board.class, "", invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                cs = CallSiteLinker.keep(8, null, CallSiteLinker.failure(ex));
            }
            catch (LinkageError linkageError) {
                cs = CallSiteLinker.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)cs.get();
    }
    
    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
}
