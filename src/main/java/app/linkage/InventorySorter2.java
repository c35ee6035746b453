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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class InventorySorter2 extends Module implements Toggleable {
    private static final String[] decodedNames;
    private static final Object[] resolvedCells = new Object[5];

    static {
        decodedNames = new String[5];
        initTexts();
    }

    private final OptionItem activeState;
    private final OptionItem idleState;
    private final ChoiceGroup stateMachine;
    private final BooleanSetting screenOpen;
    private final BooleanSetting hotbarOpen;
    private final RangeValue sortSettings = RangeValue.create(
        this,
        sortSettingsFirstText(3284, 338686913399131L),
        sortSettingsSecondText(3285, 338686913399131L),
        "", 0.0, 100.0, 150.0, 300.0
    );
    private final EntryList2 context;
    private final Queue<ViewportRequest> pendingActions;
    private final List<Integer> lockedSlots;
    private final Timer sortCooldown;
    private boolean sortQueued;
    private boolean sortStarted;
    private final Timer refillTimer;
    private boolean sortFinished;
    private OpenScreen lastScreen;
    private final Timer inputTimer;
    private boolean waitingForClose;
    private boolean forcedSort;
    private final PlayerHistory playerHistory;

    public InventorySorter2() {
        super(Strings.get(3282), -13181746, ModuleCategory.swatchK, Strings.get(3283));
        this.activeState = new OptionItem(activeStateText(3286, 338686913399131L));
        this.idleState = new OptionItem(idleStateText(3287, 338686913399131L));
        this.stateMachine = ChoiceGroup.create(this, stateMachineText(3288, 338686913399131L), activeState, activeState, idleState);
        this.screenOpen = BooleanSetting.create(this, screenOpenText(3289, 338686913399131L), true, screenOpenExtraText(3290, 338686913399131L));
        this.hotbarOpen = BooleanSetting.create(this, hotbarOpenText(3291, 338686913399131L), false);
        this.context = EntryList2.create(this, contextText(3292, 338686913399131L));
        this.pendingActions = new ConcurrentLinkedQueue<>();
        this.lockedSlots = new ArrayList<>();
        this.sortCooldown = new Timer();
        this.refillTimer = new Timer();
        this.inputTimer = new Timer();

        this.waitingForClose = false;
        this.forcedSort = false;
        this.playerHistory = new PlayerHistory(20);
        this.sortFinished = false;
        this.lastScreen = null;

        stateMachine.addListener(screenOpen, idleState);
        stateMachine.addListener(hotbarOpen, idleState);
        addSettings(stateMachine, screenOpen, hotbarOpen, sortSettings, context);

        int ver = Config3.getCachedValue();
        if (ver >= 35) {
            this.rank8Ids = new int[]{};
            this.rank6Ids = new int[]{623, 627, 631, 635, 639, 643};
            this.rank5Ids = new int[]{};
            this.rank7Ids = new int[]{};
        } else {
            this.rank8Ids = new int[]{};
            this.rank6Ids = new int[]{};
            this.rank5Ids = new int[]{};
            this.rank7Ids = new int[]{};
        }
    }

    @MethodHint
    public void onPlayerTick(TickEvent event) {
        if (shouldAbort()) {
            return;
        }

        if (tryForceSortNoScreen()) {
            return;
        }

        if (isScreenUnchanged()) {
            return;
        }

        if (sortQueued) {
            if (!inputTimer.hasElapsed(200 + ThreadLocalRandom.current().nextInt(200))) {
                return;
            }
            runSort(true);
            return;
        }

        if (stateMachine.getSelected() == idleState && hotbarOpen.getCurrent()) {
            playerHistory.record(event.getPlayer());
            if (playerHistory.isReady()) {
                waitingForClose = false;
                markDirty();
                refillTimer.reset();
                return;
            }
        }

        if (stateMachine.getSelected() == idleState && pendingActions.isEmpty()) {
            waitingForClose = true;
        }

        if (tryForceSort()) {
            if (pendingActions.isEmpty()) {
                planSortMoves();
                waitingForClose = false;
                if (pendingActions.isEmpty()) queueMoves();
                if (pendingActions.isEmpty()) markDirty();
            }
        } else if (!waitingForClose) {
            checkSortNeeded();
            if (pendingActions.isEmpty()) {
                markDirty();
                return;
            }
        }

        if (waitingForClose) {
            planSortMoves();
            waitingForClose = false;
            if (pendingActions.isEmpty()) queueMoves();
            if (pendingActions.isEmpty()) {
                sortFinished = true;
            }
            if (stateMachine.getSelected() != idleState && pendingActions.isEmpty()) {
                markDirty();
                AppController.current.getNotifier().show(notifyTitleText(3294, 338686913399131L),
                        notifyMessageText(3295, 338686913399131L), 4000L);
                return;
            }
        }

        if (stateMachine.getSelected() != activeState && !screenOpen.getCurrent()) {
            return;
        }
        startSortFromState();
    }

    @Override
    public void reset() {
        clearState();
    }

    @Override
    public String describe() {
        try {
            if (hotbarOpen.getCurrent() && playerHistory.isReady()) {
                return Config2.prefix + describeSuffixText(3293, 338686913399131L);
            }
        } catch (RenderException e) {
            throw translate(e);
        }
        return super.describe();
    }

    @Override
    public void resetAndMark() {
        clearState();
        if (stateMachine.getSelected() == activeState) {
            waitingForClose = true;
        }
    }

    @Override
    public boolean isAllowed() {
        if (activeState.isAttachedToSelf()) return false;
        return super.isAllowed();
    }

    @Override
    public boolean isIdleState() {
        return stateMachine.getSelected() == activeState;
    }

    @Override
    public boolean isActive() {
        return hasPendingRequests() && !pendingActions.isEmpty() && (screenOpen.getCurrent() || Settings.getScreen().isOpen());
    }

    public EntryList2 getContext() {
        return context;
    }

    private void clearState() {
        sortCooldown.reset();
        pendingActions.clear();
        lockedSlots.clear();
        sortQueued = false;
        sortStarted = false;
        forcedSort = false;
    }

    private boolean shouldAbort() {
        if (AppController.current.getModuleManager().isBlocked(InventorySorter2.class)
                || AppController.current.getTasks().isRunning()) {
            pendingActions.clear();
            sortCooldown.reset();
            lockedSlots.clear();
            return true;
        }
        if (Settings.getPlayer().getInteraction().isBusy()) return true;
        Project project = context.getProject();
        if (project == null) return true;
        return false;
    }

    // True while the same screen stays open and the last sort on it has finished
    private boolean isScreenUnchanged() {
        if (stateMachine.getSelected() != idleState) return false;
        if (screenOpen.getCurrent()) return false;
        OpenScreen screen = Settings.getScreen();
        if (lastScreen == null) lastScreen = screen;
        if (!lastScreen.equals(screen)) sortFinished = false;
        if (sortFinished) return true;
        lastScreen = screen;
        return false;
    }

    private boolean startSortFromState() {
        OpenScreen screen = Settings.getScreen();
        if (screen.isActive()) return false;
        if (pendingActions.isEmpty() || !screen.isOpen()) return false;

        ToggleHolder2 toggle = Game.getLauncher().getToggleNode();
        if (Config3.getCachedValue() >= 35) {
            PacketSender.sendToggle(toggle);
        } else {
            PacketSender.sendToggle(toggle, true);
            PacketSender.sendToggle(toggle, false, false);
        }

        sortStarted = true;
        refillTimer.reset();

        return true;
    }

    // Executes one queued action per cooldown while the sorting screen is active
    private boolean tryForceSort() {
        OpenScreen screen = Settings.getScreen();
        if (!screen.isActive()) return false;
        if (!screen.supports(Constants.sortingEnabled)) return false;
        if (pendingActions.isEmpty()) return false;
        if (!refillTimer.hasElapsed(200 + ThreadLocalRandom.current().nextInt(200))) return true;
        if (sortCooldown.hasElapsed((long) sortSettings.getHigh())) {
            ViewportRequest request = pendingActions.poll();
            if (request != null) request.applyViewport();
            sortCooldown.reset();
        }
        return true;
    }

    private boolean tryForceSortNoScreen() {
        OpenScreen screen = Settings.getScreen();
        if (pendingActions.isEmpty() || !sortStarted) return false;
        if (!screen.isOpen() && screen.supports(Constants.sortingEnabled)) return false;

        forcedSort = true;
        runSort(false);
        return true;
    }

    private void queueMoves() {
        PlayerInventory itemList = Settings.getPlayer().getInventory();
        if (itemList.getItemsView().isMovable()) {
            pendingActions.clear();
            SlotMover.queueSwap(0, pendingActions);
            return;
        }

        Project project = context.getProject();
        Chest chest = Settings.getPlayer().getChest();
        if (project.getRules().isEmpty()) return;

        List<ScoreAccessor> view = new ArrayList<>();
        for (ScoreAccessor s : chest.getAll()) {
            view.add(s);
        }
        Map<ConfigBinding, List<ScoreAccessor>> condenseTargets = new LinkedHashMap<>();

        for (ScoreAccessor s : view) {
            ValueHandle val = s.getValue();
            if (val.isEmptyValue() || val.getType().isEmptyValue()) continue;
            ConfigBinding rule = project.findRule(val);
            if (rule == null || !rule.accepts(val)) continue;
            if (s.getScore() >= 36 && s.getScore() <= 44) {
                IndexedRef hotbarSlot = project.getSlot(s.getScore() - 36);
                if (hotbarSlot.getState().matchesInfo(val) && hotbarSlot.canAccept(val)) continue;
            }
            if (lockedSlots.contains(s.getScore())) continue;
            if (rule.getMode() == RuleAction.REMOVE) {
                SlotMover.queueRemove(s.getScore(), chest.getCount(), pendingActions);
                continue;
            }
            if (rule.getMode() == RuleAction.CONDENSE) {
                condenseTargets.computeIfAbsent(rule, k -> new ArrayList<>()).add(s);
            }
        }

        mergeStacks(condenseTargets, chest.getCount());
    }

    private void mergeStacks(Map<ConfigBinding, List<ScoreAccessor>> targets, int count) {
        for (Map.Entry<ConfigBinding, List<ScoreAccessor>> entry : targets.entrySet()) {
            List<ScoreAccessor> scores = entry.getValue();
            scores.removeIf(s -> {
                ValueHandle val = s.getValue();
                return val.isEmptyValue() || val.getCount() >= val.getMaxCount();
            });
            if (scores.size() <= 1) continue;

            scores.sort((a, b) -> {
                ValueHandle va = a.getValue(), vb = b.getValue();
                int ha = va.isEmptyValue() ? 0 : va.getCount();
                int hb = vb.isEmptyValue() ? 0 : vb.getCount();
                return Integer.compare(ha, hb);
            });

            List<Integer> moved = new ArrayList<>();
            for (int i = 0; i < scores.size(); i++) {
                ScoreAccessor s = scores.get(i);
                ValueHandle val = s.getValue();
                int hash = val.getCount();
                if (moved.contains(s.getScore())) continue;

                for (int j = i + 1; j < scores.size(); j++) {
                    ScoreAccessor other = scores.get(j);
                    if (s.getScore() == other.getScore()) continue;
                    ValueHandle otherVal = other.getValue();
                    int otherHash = otherVal.getCount();

                    if (!val.getType().equals(otherVal.getType())) continue;

                    if (hash + otherHash <= val.getMaxCount()) {
                        moved.add(other.getScore());
                        SlotMover.queueSwap(other.getScore(), s.getScore(), count, pendingActions);
                        break;
                    }
                    // Does not fit completely: shift items back and forth to top up the first stack
                    int amount = val.getMaxCount() - hash;
                    SlotMover.queueShift(other.getScore(), s.getScore(), count, pendingActions);
                    SlotMover.queueShift(s.getScore(), other.getScore(), count, pendingActions);
                    SlotMover.queueShift(other.getScore(), s.getScore(), count, pendingActions);
                    if (amount == 0) break;
                }
            }
        }
    }

    // Drops the held item unless some slot rule would take it in place of a worse item
    private void checkSortNeeded() {
        PlayerInventory itemList = Settings.getPlayer().getInventory();
        if (itemList.getItemsView().isEmptyValue()) return;
        if (hasEmptyMainSlot()) return;

        OpenScreen screen = Settings.getScreen();
        Chest chest = new ViewState(screen).getChest();
        ValueHandle cursor = itemList.getItemsView();
        boolean needsSort = false;

        for (IndexedRef slot : getSortableSlots()) {
            if (!slot.getState().matchesInfo(cursor) || !slot.canAccept(cursor)) continue;
            ScoreAccessor target = chest.getAt(slot.getSlot());
            Comparator<ValueHandle> cmp = slot.getOutput().getComparator();
            if (slot.getSorter().equals(SortMode.NONE)) continue;
            if (cmp != null && cmp.compare(target.getValue(), cursor) >= 0) continue;
            needsSort = true;
            break;
        }

        if (!needsSort) {
            pendingActions.clear();
            SlotMover.queueSwap(0, pendingActions);
        }
    }

    private void markDirty() {
        sortQueued = true;
        inputTimer.reset();
    }

    private boolean hasEmptyMainSlot() {
        OpenScreen screen = Settings.getScreen();
        if (!screen.supports(Constants.sortingEnabled)) return false;
        Chest chest = new ViewState(screen).getChest();
        for (int i = 9; i < 36; i++) {
            ValueHandle val = chest.getAt(i).getValue();
            if (val.isEmptyValue()) return true;
        }
        return false;
    }

    private Collection<IndexedRef> getSortableSlots() {
        List<IndexedRef> slots = new ArrayList<>(context.getProject().getSlots());
        if (context.getProject().flag.isEnabled()) {
            slots.add(new BonusScore(0));
            slots.add(new BonusScore(1));
            slots.add(new BonusScore(2));
            slots.add(new BonusScore(3));
        }
        return slots;
    }

    private boolean isEmptySlot(ScoreAccessor s) {
        return s.getValue().isEmptyValue();
    }

    private void runSort(boolean manual) {
        TextField2 player = Settings.getPlayer();
        PlayerInventory itemList = player.getInventory();
        ValueHandle cursor = itemList.getItemsView();
        if (!forcedSort && cursor.isMovable()) {
            if (tryMoveToEmpty()) {
                sortQueued = false;
                return;
            }
        }
        if (stateMachine.getSelected() == activeState) {
            setEnabled(false);
        }
        if (manual && !Settings.getScreen().isOpen()
                && (stateMachine.getSelected() == activeState || screenOpen.getCurrent())) {
            player.closeContainer();
            sortQueued = false;
        }
        pendingActions.clear();
        sortCooldown.reset();
        lockedSlots.clear();
        sortQueued = false;
    }

    private int getSlotPriority(int slot) {
        TextField2 player = Settings.getPlayer();
        return player.getChest().getAt(slot).getValue().isMovable() ? player.getChest().getAt(slot).getValue().getStage() : 999;
    }

    private int findBestSlot(int rank, boolean preferInventory) {
        int bestSlot = -1;
        TextField2 player = Settings.getPlayer();
        ValueHandle currentItem = player.getChest().getAt(rank).getValue();
        double bestScore = currentItem.isMovable() ? ItemScorer.score(currentItem) : 0.0;
        double bestPriority = currentItem.isMovable() ? getSlotPriority(rank) : 999;

        for (int i = 9; i < 45; i++) {
            if (!player.getChest().getAt(i).getValue().isMovable()) continue;
            ValueHandle item = player.getChest().getAt(i).getValue();
            if (rankOf(item) == -1 || rankOf(item) != rank) continue;
            double itemScore = ItemScorer.score(item);
            double itemPriority = getSlotPriority(i);

            if (itemScore > bestScore) {
                bestScore = itemScore;
                bestSlot = i;
                bestPriority = itemPriority;
            } else if (preferInventory && itemScore == bestScore && itemPriority < bestPriority) {
                bestPriority = itemPriority;
                bestSlot = i;
            }
        }
        return bestSlot;
    }

    private List<ScoreAccessor> findCandidates(Chest chest, ScoreAccessor currentSlot, IndexedRef rule) {
        List<ScoreAccessor> slots = chest.getAll();
        if (rule instanceof BonusScore) {
            int bestSlot = findBestSlot(rule.getSlot(), false);
            if (bestSlot != -1 && !lockedSlots.contains(bestSlot)) {
                return Collections.singletonList(slots.get(bestSlot));
            }
        }
        List<ScoreAccessor> candidates = new ArrayList<>();
        ValueHandle bestItem = null;

        for (int i = 9; i < slots.size(); i++) {
            if (lockedSlots.contains(i)) continue;
            ScoreAccessor candidate = chest.getAt(i);
            ValueHandle item = candidate.getValue();
            if (!item.isMovable() || !rule.getState().matchesInfo(item)) continue;
            if (!rule.canAccept(item)) continue;
            bestItem = item;
            candidates.add(candidate);
        }

        if (bestItem == null || !bestItem.getType().isMovable()) return candidates;
        Comparator<ValueHandle> comparator = rule.getOutput().getComparator();
        if (comparator != null) {
            candidates.sort((a, b) -> comparator.compare(a.getValue(), b.getValue()));
            Collections.reverse(candidates);
        }
        return candidates;
    }

    private boolean matchesHotbarRule(IndexedRef rule) {
        Chest chest;
        if (Settings.getScreen().supports(Constants.hotbarEnabled)) {
            chest = new ViewState(Settings.getScreen()).getChest();
        } else {
            chest = Settings.getPlayer().getChest();
        }
        if (rule instanceof BonusScore) {
            return chest.getAt(rule.getSlot()).getValue().isEmptyValue();
        }
        for (int i = 0; i < 9; i++) {
            ScoreAccessor s = chest.getAt(36 + i);
            if (!s.getValue().isEmptyValue()) continue;
            return i == rule.getIndex();
        }
        return false;
    }

    private void planSortMoves() {
        checkSortNeeded();
        lockedSlots.clear();
        Project project = context.getProject();
        Chest chest = Settings.getPlayer().getChest();

        // Lock slots that already hold their best candidate
        for (IndexedRef target : getSortableSlots()) {
            if (QueryRegistry.LOCKED.equals(target.getMatcher().getKey())) {
                lockedSlots.add(target.getSlot());
            }
            ScoreAccessor slot = chest.getAt(target.getSlot());
            ValueHandle item = slot.getValue();
            if (item.isEmptyValue()) continue;
            if (!(target instanceof BonusScore) && !target.getState().matchesInfo(item)) continue;
            if (!(target instanceof BonusScore) && !target.canAccept(item)) continue;

            List<ScoreAccessor> candidates = findCandidates(chest, slot, target);
            if (!candidates.isEmpty()) {
                ScoreAccessor best = candidates.get(0);
                if (best.getScore() == slot.getScore()) {
                    lockedSlots.add(target.getSlot());
                }
            } else if (target instanceof BonusScore) {
                lockedSlots.add(target.getSlot());
            }
        }

        for (IndexedRef target : getSortableSlots()) {
            int slotIndex = target.getSlot();
            ScoreAccessor slot = chest.getAt(slotIndex);
            ValueHandle item = slot.getValue();
            int swapriority = 0;
            List<ScoreAccessor> candidates = findCandidates(chest, slot, target);

            if (item.isMovable() && item.getType().isMovable()) {
                if (target.getState().matchesInfo(item) && target.canAccept(item)) {
                    if (candidates.size() <= 1) continue;
                    if (slot.getScore() == candidates.get(0).getScore()) continue;
                    ScoreAccessor bestSlot = candidates.get(0);
                    Comparator comparator = target.getOutput().getComparator();
                    if (target.getSorter().equals(SortMode.NONE)) continue;
                    if (comparator != null && comparator.compare(slot.getValue(), bestSlot.getValue()) >= 0) {
                        lockedSlots.add(target.getSlot());
                        continue;
                    }
                }
                if (!(target instanceof BonusScore)) {
                    ConfigBinding rule = project.findRule(slot.getValue());
                    if (rule != null && rule.accepts(slot.getValue()) && rule.getMode() == RuleAction.MOVE) {
                        SlotMover.queueSwap(slot.getScore(), chest.getCount(), pendingActions);
                    }
                }
            }

            if (!candidates.isEmpty()) {
                ScoreAccessor bestSlot = candidates.get(0);
                if (!bestSlot.equals(slot)) {
                    lockedSlots.add(target.getSlot());
                    int stackTotal = 0;
                    if (item.isMovable()) {
                        stackTotal += item.getMaxCount();
                    }
                    boolean contiguous = swapriority == 0 && !isEmptySlot(slot);

                    boolean preferHotbar = matchesHotbarRule(target)
                        && (bestSlot.getScore() < 36 || target instanceof BonusScore);

                    if (preferHotbar) {
                        SlotMover.queueSwap(bestSlot.getScore(), chest.getCount(), pendingActions);
                    } else if (contiguous) {
                        SlotMover.queueRemove(bestSlot.getScore(), slotIndex, chest.getCount(), pendingActions);
                    } else {
                        SlotMover.queueSwap(bestSlot.getScore(), slotIndex, chest.getCount(), pendingActions);
                    }
                    lockedSlots.add(bestSlot.getScore());
                }
            }
        }
    }

    // Puts the held item into the first empty main inventory slot
    private boolean tryMoveToEmpty() {
        OpenScreen screen = Settings.getScreen();
        if (!screen.supports(Constants.sortingEnabled)) return false;
        Chest chest = new ViewState(screen).getChest();
        for (int i = 9; i < 36; i++) {
            ValueHandle val = chest.getAt(i).getValue();
            if (val.isEmptyValue()) {
                SlotMover.queueShift(i, 0, chest.getCount(), pendingActions);
                return true;
            }
        }
        return false;
    }

    private static Method findMethod(long key) {
        int indy = resolveCell(key);
        Object cell = resolvedCells[indy];
        if (cell instanceof String) {
            String descriptor = decodedNames[indy];
            int firstSep = descriptor.indexOf(8);
            Class owner = InventorySorter2.findClass(Long.parseLong(descriptor.substring(0, firstSep), 36));
            int secondSep = descriptor.indexOf(8, firstSep + 1);
            String name = descriptor.substring(firstSep + 1, secondSep);
            int next = secondSep;
            int typeCount = -1;
            do {
                typeCount++;
                next++;
            } while ((next = descriptor.indexOf(8, next)) > -1);
            Class returnType = null;
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            int fromIdx = secondSep + 1;
            for (int i = 0; i < typeCount; i++) {
                int idx = descriptor.indexOf(8, fromIdx);
                returnType = InventorySorter2.findClass(Long.parseLong(descriptor.substring(fromIdx, idx), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                fromIdx = idx + 1;
            }
            Class cl = owner;
            while (true) {
                Method meth = InventorySorter2.findDeclaredMethod(cl, name, returnType, paramCount, paramTypes);
                if (meth != null) {
                    resolvedCells[indy] = meth;
                    return meth;
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cl = cl.getSuperclass()) == null) {
                    InventorySorter2.findClass(221136521885482L);
                    break;
                }
            }
            cl = owner;
            while (true) {
                Class[] ifaces;
                if ((ifaces = cl.getInterfaces()) != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method meth = InventorySorter2.searchInterfaces(ifaces[i], name, returnType, paramCount, paramTypes);
                        if (meth != null) {
                            resolvedCells[indy] = meth;
                            return meth;
                        }
                    }
                }
                if (cl.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cl = cl.getSuperclass()) == null) {
                    cl = InventorySorter2.findClass(221136521885482L);
                }
            }
            StringBuffer errb = new StringBuffer();
            errb.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < paramCount; i++) {
                errb.append(paramTypes[i].getName());
                if (i + 1 < paramCount) {
                    errb.append(", ");
                }
            }
            errb.append(')');
            throw new RuntimeException(errb.toString());
        }
        return (Method) cell;
    }

    private static MethodHandle makeHandle(MethodHandles.Lookup caller, MutableCallSite site, String phase, MethodType mt, long key) {
        char opcs = phase.charAt(0);
        MethodHandle carrier;
        Field fld = null;
        Method meth = null;
        try {
            if (opcs == 'S' || opcs == 'ô' || opcs == 'Å' || opcs == 'É') {
                fld = InventorySorter2.findField(key);
                Class receiver = fld.getDeclaringClass();
                String accessor = fld.getName();
                Class param = fld.getType();
                switch (opcs) {
                    case 'S':
                        carrier = caller.findGetter(receiver, accessor, param);
                        break;
                    case 'ô':
                        carrier = caller.findSetter(receiver, accessor, param);
                        break;
                    case 'Å':
                        carrier = caller.findStaticGetter(receiver, accessor, param);
                        break;
                    default:
                        carrier = caller.findStaticSetter(receiver, accessor, param);
                }
            } else {
                meth = InventorySorter2.findMethod(key);
                Class receiver = meth.getDeclaringClass();
                String accessor = meth.getName();
                MethodType param = MethodType.methodType(meth.getReturnType(), meth.getParameterTypes());
                if (opcs == 'o') {
                    carrier = caller.findVirtual(receiver, accessor, param);
                } else if (opcs == 'K') {
                    carrier = caller.findStatic(receiver, accessor, param);
                } else {
                    carrier = caller.findSpecial(receiver, accessor, param, receiver);
                }
            }
            return MethodHandles.dropArguments(carrier, mt.parameterCount() - 1, long.class);
        } catch (Exception cause) {
            StringBuilder msg = new StringBuilder();
            msg.append(cause.getClass().getName()).append(" : ").append(fld != null ? fld.toString() : meth != null ? meth.toString() : " null ")
                    .append(" : ").append(cause.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    private static Method searchInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method meth = InventorySorter2.findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (meth != null) {
            return meth;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Method method = InventorySorter2.searchInterfaces(interfaces[k], name, returnType, paramCount, paramTypes);
                if (method != null) return method;
            }
        }
        return null;
    }

    private static Field searchFieldInInterfaces(Class type, String name, Class fieldType) {
        Field field = InventorySorter2.findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Field found = InventorySorter2.searchFieldInInterfaces(interfaces[k], name, fieldType);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static RenderException translate(RenderException fault) {
        return fault;
    }

    private int rankOf(ValueHandle val) {
        for (int tierId : rank8Ids) {
            if (val.getType().getNumericId() == tierId) return 8;
        }
        for (int tierId : rank7Ids) {
            if (val.getType().getNumericId() == tierId) return 7;
        }
        for (int tierId : rank6Ids) {
            if (val.getType().getNumericId() == tierId) return 6;
        }
        for (int tierId : rank5Ids) {
            if (val.getType().getNumericId() == tierId) return 5;
        }
        return -1;
    }

    private final int[] rank8Ids;
    private final int[] rank7Ids;
    private final int[] rank6Ids;
    private final int[] rank5Ids;

    private static int resolveCell(long key) {
        int indy = (int) (key >>> 46);
        if (decodedNames[indy] != null) {
            return indy;
        }
        if (!(resolvedCells[indy] instanceof String)) {
            return indy;
        }
        int n = (int) (key >>> 42 & 63);
        int tmp = 0;
        switch (n) {
            case 0: {
                tmp = 21;
                break;
            }
            case 1: {
                tmp = 37;
                break;
            }
            case 2: {
                tmp = 13;
                break;
            }
            case 3: {
                tmp = 7;
                break;
            }
            case 4: {
                tmp = 17;
                break;
            }
            case 5: {
                tmp = 0;
                break;
            }
            case 6: {
                tmp = 52;
                break;
            }
            case 7: {
                tmp = 54;
                break;
            }
            case 8: {
                tmp = 40;
                break;
            }
            case 9: {
                tmp = 50;
                break;
            }
            case 10: {
                tmp = 30;
                break;
            }
            case 11: {
                tmp = 8;
                break;
            }
            case 12: {
                tmp = 15;
                break;
            }
            case 13: {
                tmp = 32;
                break;
            }
            case 14: {
                tmp = 46;
                break;
            }
            case 15: {
                tmp = 31;
                break;
            }
            case 16: {
                tmp = 48;
                break;
            }
            case 17: {
                tmp = 63;
                break;
            }
            case 18: {
                tmp = 60;
                break;
            }
            case 19: {
                tmp = 45;
                break;
            }
            case 20: {
                tmp = 26;
                break;
            }
            case 21: {
                tmp = 43;
                break;
            }
            case 22: {
                tmp = 58;
                break;
            }
            case 23: {
                tmp = 19;
                break;
            }
            case 24: {
                tmp = 4;
                break;
            }
            case 25: {
                tmp = 51;
                break;
            }
            case 26: {
                tmp = 12;
                break;
            }
            case 27: {
                tmp = 25;
                break;
            }
            case 28: {
                tmp = 55;
                break;
            }
            case 29: {
                tmp = 36;
                break;
            }
            case 30: {
                tmp = 42;
                break;
            }
            case 31: {
                tmp = 41;
                break;
            }
            case 32: {
                tmp = 56;
                break;
            }
            case 33: {
                tmp = 16;
                break;
            }
            case 34: {
                tmp = 22;
                break;
            }
            case 35: {
                tmp = 20;
                break;
            }
            case 36: {
                tmp = 14;
                break;
            }
            case 37: {
                tmp = 35;
                break;
            }
            case 38: {
                tmp = 23;
                break;
            }
            case 39: {
                tmp = 3;
                break;
            }
            case 40: {
                tmp = 49;
                break;
            }
            case 41: {
                tmp = 57;
                break;
            }
            case 42: {
                tmp = 5;
                break;
            }
            case 43: {
                tmp = 39;
                break;
            }
            case 44: {
                tmp = 34;
                break;
            }
            case 45: {
                tmp = 47;
                break;
            }
            case 46: {
                tmp = 62;
                break;
            }
            case 47: {
                tmp = 53;
                break;
            }
            case 48: {
                tmp = 61;
                break;
            }
            case 49: {
                tmp = 11;
                break;
            }
            case 50: {
                tmp = 38;
                break;
            }
            case 51: {
                tmp = 29;
                break;
            }
            case 52: {
                tmp = 18;
                break;
            }
            case 53: {
                tmp = 10;
                break;
            }
            case 54: {
                tmp = 9;
                break;
            }
            case 55: {
                tmp = 1;
                break;
            }
            case 56: {
                tmp = 44;
                break;
            }
            case 57: {
                tmp = 33;
                break;
            }
            case 58: {
                tmp = 24;
                break;
            }
            case 59: {
                tmp = 27;
                break;
            }
            case 60: {
                tmp = 6;
                break;
            }
            case 61: {
                tmp = 2;
                break;
            }
            case 62: {
                tmp = 28;
                break;
            }
            default: {
                tmp = 59;
            }
        }
        int offset = tmp;
        int[] mask = new int[6];
        for (int t = 0; t < 6; ++t) {
            int part = (int) (key >>> 7 * (5 - t) & 127) - offset;
            if (part < 0) {
                part += 128;
            }
            mask[t] = part;
        }
        char[] buf = ((String) resolvedCells[indy]).toCharArray();
        for (int t = 0; t < buf.length; ++t) {
            int bits = mask[t % mask.length];
            if (bits == 0) {
                break;
            }
            buf[t] = (char) (buf[t] ^ bits);
        }
        decodedNames[indy] = new String(buf);
        return indy;
    }

    private static Field findField(long key) {
        int indy = resolveCell(key);
        Object cell = resolvedCells[indy];
        if (cell instanceof String) {
            String descriptor = decodedNames[indy];
            int firstSep = descriptor.indexOf(8);
            Class owner = InventorySorter2.findClass(Long.parseLong(descriptor.substring(0, firstSep), 36));
            int secondSep = descriptor.indexOf(8, firstSep + 1);
            String fieldName = descriptor.substring(firstSep + 1, secondSep);
            Class fieldType = InventorySorter2.findClass(Long.parseLong(descriptor.substring(secondSep + 1), 36));
            Class c = owner;
            do {
                Field field = InventorySorter2.findDeclaredField(c, fieldName, fieldType);
                if (field != null) {
                    resolvedCells[indy] = field;
                    return field;
                }
                Class[] ifaces = c.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; ++i) {
                        Field found = InventorySorter2.searchFieldInInterfaces(ifaces[i], fieldName, fieldType);
                        if (found == null) continue;
                        resolvedCells[indy] = found;
                        return found;
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    StringBuffer errb = new StringBuffer();
                    errb.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(errb.toString());
                }
                if ((c = c.getSuperclass()) != null) continue;
                c = InventorySorter2.findClass(221136521885482L);
            } while (true);
        }
        return (Field) cell;
    }

    private static Field findDeclaredField(Class cl, String name, Class clt) {
        for (Field fld : cl.getDeclaredFields()) {
            if (!fld.getName().equals(name) || fld.getType() != clt) continue;
            return fld;
        }
        return null;
    }

    private static CallSite createSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite callSite, String phase, MethodType mt, Object[] ossa) {
        try {
            MethodHandle mh = InventorySorter2.makeHandle(caller, callSite, phase, mt, ((Long) ossa[ossa.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return (Object) mh.asSpreader(Object[].class, ossa.length).invoke(ossa);
        } catch (Throwable t) {
            throw InventorySorter2.rethrow(t);
        }
    }

    private static MethodHandle siteBootstrap() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = InventorySorter2.siteBootstrapType();
                MethodHandle handle = lookup.findStatic(InventorySorter2.class, "", type);
                linked = CallLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException booter) {
                LinkageError failure = CallLinkage.failure(booter);
                linked = CallLinkage.keep(1, null, failure);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodHandle invokeBootstrap() {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = InventorySorter2.invokeBootstrapType();
                MethodHandle handle = lookup.findStatic(InventorySorter2.class, "", type);
                linked = CallLinkage.keep(3, handle, null);
            } catch (ReflectiveOperationException booter) {
                LinkageError failure = CallLinkage.failure(booter);
                linked = CallLinkage.keep(3, null, failure);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(3, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = new Class[]{
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{
            Integer.TYPE,
            Long.TYPE
        };
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object produced = handle.invokeWithArguments(args);
                if (!(produced instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)produced).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return produced;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>)args[2];
                Object raw = handle.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(raw);
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError)source.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                failure = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(source.getMessage());
            }
            failure.initCause(source.getCause() == null ? source : source.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    private static String sortSettingsFirstText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(0, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String sortSettingsSecondText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(2, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String activeStateText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(4, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String idleStateText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(5, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String stateMachineText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(6, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String screenOpenText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(7, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String screenOpenExtraText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(8, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String hotbarOpenText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(9, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String contextText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(10, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String describeSuffixText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(11, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String notifyTitleText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(12);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(12, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String notifyMessageText(int id, long key) {
        CallLinkage linked = CallLinkage.cells.get(13);
        if (linked == null) {
            try {
                MethodHandle handle = siteBootstrap();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object made = CallLinkage.site(handle, lookup, "", type);
                linked = CallLinkage.keep(13, made, null);
            } catch (LinkageError failure) {
                linked = CallLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable target) throws T {
        throw (T) target;
    }

    private static Class findClass(long key) {
        Class cls;
        int n = InventorySorter2.resolveCell(key);
        Object cell = resolvedCells[n];
        try {
            if (cell instanceof String) {
                cls = Class.forName(decodedNames[n]);
                resolvedCells[n] = cls;
                return cls;
            }
        } catch (Exception ce) {
            throw new RuntimeException(ce.toString());
        }
        cls = (Class) cell;
        return cls;
    }

    private static Method findDeclaredMethod(Class cl, String name, Class ret, int paramCount, Class[] paramTypes) {
        for (Method meth : cl.getDeclaredMethods()) {
            if (!meth.getName().equals(name) || meth.getReturnType() != ret) continue;
            Class[] methodParams = meth.getParameterTypes();
            if (methodParams.length != paramCount) continue;
            boolean ok = true;
            for (int i = 0; i < paramCount; i += 1) {
                if (methodParams[i] != paramTypes[i]) {
                    ok = false;
                    break;
                }
            }
            if (!ok) continue;
            return meth;
        }
        return null;
    }

    private static void initTexts() {
        Object[] cells = resolvedCells;
        cells[0] = "";
        cells[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        cells[2] = "";
        cells[3] = "";
        cells[4] = "";
    }
}
