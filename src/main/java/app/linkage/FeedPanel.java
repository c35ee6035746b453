/*
 * A scrolling panel that fetches more entries when the tracked view nears the end of its children.
 * onLayout counts the children that lie past the visible boundary. When that count is within limit
 * and the feed is not exhausted, it calls loadNewContent. That method may first add placeholder
 * children from the item factory, then starts the loader's future. On completion, which runs on
 * the task executor, it swaps the placeholders for the result through replaceItems and refill. The
 * fields pendingLoad, items, tick and reloadPending link these steps: a new load cancels the
 * running one, a stale completion is ignored, and the layout pass after a finished load is
 * skipped. Static helpers turn packed long keys into text, classes, methods and fields, and link
 * them through mutable call sites cached in CallLinkage cells.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Компонент панели с лентой данных.
 * Дозагружает контент, когда прокрутка приближается к концу списка.
 */
public class FeedPanel extends ShadowPainter {

    private int loadedCount;       // количество добавленных элементов
    private int interval;          // интервал, с которым элемент получает дополнительный аргумент размещения
    private int batchSize;         // размер пакета загрузки
    private int limit;             // порог до дозагрузки

    /**
     * Placeholders of the current load. loadNewContent sets this list, and both the completion and
     * cancelLoad remove these children from the panel again before clearing it.
     */
    private List<Component2> items;
    /**
     * Once true, onLayout stops starting loads. It is set by a complete progress or by a load that
     * returned an empty list, and reset only recomputes it from progress.
     */
    private boolean exhausted = false;

    /**
     * When null, resolveTarget falls back to the panel itself for offset, position and size
     * checks.
     */
    @Nullable
    private ShadowPainter target;  // компонент, прокрутка которого отслеживается
    @Nullable
    private Supplier<Component2> itemFactory;

    /**
     * Floating button that returns the target's horizontal offset to zero when clicked. render,
     * update, advance and layout drive it separately from the children.
     */
    private BoxShape button;

    /**
     * Counts successful non-empty loads starting from baseTick. loadNewContent compares it with
     * the progress cursor to shrink the last placeholder batch.
     */
    private long tick;
    private long baseTick;

    private boolean reloadPending; // пропустить следующую проверку после завершённой загрузки

    /**
     * Paging state. A complete result marks the feed exhausted, and its cursor and total size the
     * final placeholder batch.
     */
    @Nullable
    private PageResult<?> progress;

    /**
     * Future of the load in flight, or null. A non-null value blocks onLayout from starting
     * another load, and the completion clears it.
     */
    private CompletableFuture<List<Component2>> pendingLoad;

    /**
     * Produces a new future per load. Without it loadNewContent does nothing.
     */
    @Nullable
    private Supplier<CompletableFuture<List<Component2>>> loader;

    /**
     * Создаёт панель с заданными координатами и начальным тиком.
     *
     * @param x    координата x
     * @param y    координата y
     * @param tick тик, с которого начинается отсчёт
     */
    public FeedPanel(double x, double y, int tick) {
        super(x, y);
        this.items = new ArrayList<>();
        this.interval = 1;
        this.batchSize = 24;
        this.limit = 1;

        // The button text comes from the static readText helper through a lazily linked call site.
        this.button = new BoxShape(readText(7874, 329751370779990L), 8.0, 8.0, 15.0, 15.0, Color.WHITE, Palette.borderColor, new Color(255, 255, 255, 64));

        this.tick = tick;
        this.baseTick = tick;

        button.setContentWidth(6.0);
        button.setContentHeight(6.0);

        button.setLabel(Palette.label);
        button.setGradient(Palette.primaryColor, Palette.primaryColor.brighter());
        button.setHighlightColor(Palette.highlightColor);
        button.setOpacity(0.75f);
        button.setRounded(true);
        button.setCornerRadius(14.0);
        button.setPadding(10.0);
        button.setBorderWidth(5f);
        button.setCenteredHorizontally(true);
        button.setCenteredVertically(true);
        // The click handler uses resolveTarget, so it also works when no target is set by
        // resetting the panel's own offset.
        button.setOnClick(() -> resolveTarget().setOffsetX(0.0));
    }

    /** Создаёт панель с заданными координатами. */
    public FeedPanel(double x, double y) {
        // Starts counting at tick 1.
        this(x, y, 1);
    }

    public void setItemFactory(@Nullable Supplier<Component2> itemFactory) {
        this.itemFactory = itemFactory;
    }

    @Nullable
    public Supplier<Component2> getItemFactory() {
        return itemFactory;
    }

    /**
     * The list is stored by reference. loadNewContent later clears and reuses whatever list is
     * held here.
     */
    public void setItems(List<Component2> items) {
        this.items = items;
    }

    @Nullable
    public ShadowPainter getTarget() {
        return target;
    }

    public int getInterval() {
        return interval;
    }

    public void setTarget(@Nullable ShadowPainter target) {
        this.target = target;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Задаёт размер пакета, загружаемого за один шаг.
     *
     * @param size новый размер пакета
     */
    public void setBatchSize(int size) {
        this.batchSize = size;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int notches) {
        this.limit = notches;
    }

    @Nullable
    public Supplier<CompletableFuture<List<Component2>>> getLoader() {
        return loader;
    }

    public void setLoader(@Nullable Supplier<CompletableFuture<List<Component2>>> loader) {
        this.loader = loader;
    }

    /**
     * Устанавливает интервал, с которым элемент получает дополнительный аргумент размещения.
     *
     * @param interval новый интервал
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    public long getBaseTick() {
        return baseTick;
    }

    /**
     * Задаёт начальное значение счётчика {@code tick}.
     *
     * @param baseTick новое начальное значение счётчика
     */
    public void setBaseTick(long baseTick) {
        this.baseTick = baseTick;
    }

    /** Возвращает текущее значение счётчика тиков. */
    public long getTick() {
        return tick;
    }

    @Nullable
    public PageResult<?> getProgress() {
        return progress;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Each time the panel is shown, counters return to their starting values and any running
        // load is cancelled along with its placeholders.
        reset(true);
    }

    @Override
    public void detachAll() {
        super.detachAll();
        reset(true);
    }

    private void reset(boolean resetTick) {
        // Tick goes back to baseTick whatever the flag, so changes from setBaseTick take effect on
        // the next reset.
        tick = baseTick;
        // Exhaustion is recomputed from progress alone, so an earlier empty load no longer blocks
        // loading after a reset.
        exhausted = progress != null && progress.isComplete();
        reloadPending = false;
        loadedCount = 0;
        // With false, the overridden onShow runs, which calls super.onShow and reset(true). The
        // cancelLoad below then finds nothing pending.
        if (!resetTick) {
            onShow();
        }
        // Cancelling last removes placeholders of an unfinished load after the counters are
        // cleared.
        cancelLoad();
    }

    /**
     * Заново добавляет текущие дочерние элементы, сохраняя смещение прокрутки.
     */
    public void refill() {
        // The children and the offset are captured before super.onShow, and the loop re-adds each
        // child from that captured list.
        List<Component2> list = getChildren();
        double offset = getOffset();
        super.onShow();
        // Counting restarts at zero so addChild recomputes every child's placement argument from
        // its new position.
        loadedCount = 0;
        for (Component2 item : list) {
            this.addChild(item);
        }
        // возвращаем смещение как было
        setOffset(offset);
    }

    /**
     * Сбрасывает состояние и сразу запускает загрузку.
     */
    public void restart() {
        reset(false);
        loadNewContent();
    }

    public void setProgress(@Nullable PageResult<?> progress) {
        this.progress = progress;

        if (progress != null && progress.isComplete()) {
            exhausted = true;
        }
    }

    @Override
    public void addChild(Component2 child, Object... arguments) {

        // каждый interval-й элемент получает дополнительный аргумент размещения
        boolean wrapped = interval != 1
            && (loadedCount <= 0 || (loadedCount + 1) % interval != 0);

        // The text argument goes to every child when interval is 1. Otherwise it goes only when
        // the count is positive and count+1 divides by interval. With interval 3, counts 0 and 1
        // get "", count 2 gets the text, then counts 5, 8 and so on.
        super.addChild(child, wrapped ? "" : readOtherText(7875, 329751370779990L));
        // removeItem decrements this and refill resets it, so it mirrors the number of children
        // added since the last reset.
        loadedCount += 1;
        // With a target, the panel size is taken from getPage() after each addition instead of
        // from the children.
        if (target != null) {
            setHeight(getPage().isComplete());
            setWidth(getWidth());
        }
    }

    @Override
    public void removeItem(Component2 child) {
        super.removeItem(child);
        // Kept in step with addChild so the placement pattern stays aligned after removals.
        loadedCount -= 1;
    }

    public void replaceItems(List<Component2> oldItems, List<Component2> newItems) {
        // The offset is captured before removals and refill, both of which could move it.
        double offset = getOffset();
        // удаляем старые
        for (Component2 item : oldItems) {
            removeItem(item);
        }
        // добавляем новые
        for (Component2 item : newItems) {
            addChild(item);
        }
        // refill re-adds every child from a zero count, so placement arguments are recomputed for
        // the whole list, not just the new items.
        refill();
        // смещение прокрутки не меняется
        setOffset(offset);
    }

    /**
     * Запускает дозагрузку, когда ниже видимой границы осталось не больше {@code limit} элементов.
     */
    @Override
    public void onLayout() {
        // Only one load at a time: while a future is pending, layout passes do not check the
        // scroll position.
        if (pendingLoad != null) {
            return;
        }
        ShadowPainter target = resolveTarget();
        // A finished load sets this flag. The first layout pass that follows only clears it, so
        // the freshly added children are laid out before the scroll position is measured again.
        if (reloadPending) {
            reloadPending = false;
            return;
        }
        // With an offset of exactly zero the view is unscrolled, and nothing is loaded.
        if (target.getOffset() == 0) {
            return;
        }
        int total = getChildren().size();
        int processed = 0;

        // The bottom edge of the visible area is the target's y position plus its size. A child
        // counts as seen once its vertical midpoint is at or above this edge.
        double boundary = target.getY() + target.getSize();

        // считаем элементы, середина которых не ниже границы
        for (Component2 item : getChildren()) {
            if (item.getY() + item.getHeight() / 2.0 > boundary) {
                break;
            }
            processed += 1;
        }
        // Children after the first one whose midpoint lies below the boundary are all counted as
        // pending. The scan stops there and does not check the rest.
        int pending = total - processed;
        // With limit 1 and 30 children: 28 seen leaves 2 pending and nothing happens, while 29
        // seen leaves 1 pending and a load starts, unless the feed is exhausted.
        if (pending > limit) {
            return;
        }
        if (exhausted) {
            return;
        }
        loadNewContent();
    }

    @Override
    public void render(CallSiteLinker linker) {
        // при видимой и готовой кнопке обрабатывает только её
        if (button.isShown() && button.isReady()) {
            // While the button is shown and ready, the panel's own children are not rendered in
            // that pass.
            button.render(linker);
            return;
        }
        super.render(linker);
    }

    @Override
    public void advance() {
        super.advance();
        if (button.isShown()) {
            button.advance();
        }
    }

    @Override
    public void update() {
        // Only the button is updated, and only when it is shown and ready. super.update is not
        // called from here.
        if (button.isShown() && button.isReady()) {
            button.update();
        }
    }

    @Override
    public double getPreferredWidth() {
        // A target makes the preferred size come from getPage() rather than from the superclass.
        if (target != null) {
            return getPage().getTimestamp();
        }
        return super.getPreferredWidth();
    }

    @Override
    public double getPreferredHeight() {
        if (target != null) {
            return getPage().isComplete();
        }
        return super.getPreferredHeight();
    }

    /**
     * Возвращает целевой компонент, а если он не задан, саму панель.
     */
    private ShadowPainter resolveTarget() {
         // Every scroll and offset check goes through here, so the panel works with no target set.
         return target != null ? target : this;
    }

    /**
     * Дозагружает данные: при наличии фабрики сначала добавляет заглушки, затем заменяет их результатом загрузки.
     */
    private void loadNewContent() {
        // Cancelling first removes any earlier placeholders and drops the old future, so its
        // completion becomes stale.
        cancelLoad();
        Supplier<CompletableFuture<List<Component2>>> loader = this.loader;
        if (loader == null) {
            return;
        }
        Supplier<Component2> supplier = this.itemFactory;

        if (supplier != null) {
            // Without an item factory no placeholders are added, and the loaded list goes directly
            // through replaceItems.
            int chunk = batchSize;

            // после последней полной страницы добавляем только остаток
            if (progress != null && tick > progress.getCursor()) {
                // The cast applies to getTotal before the remainder. With total 50 and batchSize
                // 24 the last batch gets 2 placeholders, and a total that divides evenly gives
                // none.
                chunk = (int) progress.getTotal() % batchSize;
            }
            List<Component2> list = new ArrayList<>();
            for (int i = 0; i < chunk; i++) {
                list.add(supplier.get());
            }
            // Placeholders replace the current children, and the same list is kept in items so the
            // completion can remove exactly these components.
            setChildren(list.toArray(new Component2[0]));
            setItems(list);
        }
        // Holds the future of this call once it is assigned. The completion compares it with
        // pendingLoad to tell whether a newer load or a cancel has replaced it.
        AtomicReference<Object> atom = new AtomicReference<>();

        // The handler runs on ModuleManager2.taskExecutor. On failure or a null list it only
        // clears pendingLoad, leaving placeholders in place.
        pendingLoad = loader.get().whenCompleteAsync((list, throwable) -> {
            if (throwable != null) {
                pendingLoad = null;
                return;
            }
            if (list == null) {
                pendingLoad = null;
                return;
            }

            // результат устаревшей загрузки игнорируется
            if (atom.get() != pendingLoad) {
                // A mismatch means a later loadNewContent or cancelLoad replaced pendingLoad, so
                // this result must not touch the children or the counters.
                return;
            }
            // Placeholders are removed and the loaded components are added. refill inside
            // replaceItems then restores the scroll offset.
            replaceItems(items, list);
            items.clear();
            if (list.isEmpty()) {
                exhausted = true;
            } else {
                tick += 1;
            }

            // Clearing pendingLoad last keeps onLayout blocked until the children, tick and
            // exhaustion state are all updated.
            reloadPending = true;
            pendingLoad = null;
        }, ModuleManager2.taskExecutor).exceptionally(throwable -> {
            pendingLoad = null;
            return null;
        });

        // pendingLoad already holds the future returned by exceptionally, so the completion's
        // identity check compares against this same object.
        atom.set(pendingLoad);
    }

    private void cancelLoad() {
        if (pendingLoad != null) {
            // cancel(true) marks the future as cancelled. Setting the field to null also makes a
            // completion already under way fail its atom check.
            pendingLoad.cancel(true);
            pendingLoad = null;
            // убираем заглушки
            replaceItems(items, new ArrayList<>());
            items.clear();
        }
    }

    @Override
    public void layout() {
        super.layout();

        ShadowPainter target = resolveTarget();

        button.setTop(getX() + (getHeight() - 18));
        button.setLeft(target.getY() + 4);
        // The button is shown only after the target is scrolled more than its own size below zero.
        button.setVisible(target.getOffset() < -target.getSize());
        if (button.isShown()) {
            button.layout();
        }
    }

    /**
     * Slots addressed by the top bits of a key. Each slot holds encoded text until it is resolved,
     * then the Class, Method or Field found for it.
     */
    private static final Object[] linkCache = new Object[5];
    /**
     * Decoded text per slot. A non-null entry means decodeSlot has already run for that slot.
     */
    private static final String[] strings = new String[5];

    static {
        // The tables must be filled before any key is resolved, because every helper reads them by
        // slot.
        initTables();
    }

    private static void initTables() {
    linkCache[0] = "";
    linkCache[1] = Integer.TYPE;
    strings[1] = "java/lang/Integer";
    linkCache[2] = "";
    linkCache[3] = "";
    linkCache[4] = "";
    }
    // Расшифровывает строку ячейки по ключу и возвращает индекс ячейки.
    private static int decodeSlot(long key){
    // The top 18 bits of the key give the slot. Everything below that serves as decoding material.
    int slot = (int)(key >>> 46);
    // Decoding runs at most once per slot, and a slot already resolved to a reflective object is
    // left as it is.
    if (strings[slot] != null) {
    return slot;
    }
    Object o = linkCache[slot];
    if (!(o instanceof String)){
    return slot;
    }
    // Bits 42 to 47 pick a shift s from a fixed table. Values outside 0 to 62 fall to the default
    // shift of 1.
    int s = 0;
    switch ((int)(key >>> 42 & 63)) {
    case 0: s = 63; break;
    case 1: s = 28; break;
    case 2: s = 61; break;
    case 3: s = 2; break;
    case 4: s = 56; break;
    case 5: s = 49; break;
    case 6: s = 23; break;
    case 7: s = 4; break;
    case 8: s = 32; break;
    case 9: s = 46; break;
    case 10: s = 10; break;
    case 11: s = 47; break;
    case 12: s = 51; break;
    case 13: s = 39; break;
    case 14: s = 40; break;
    case 15: s = 17; break;
    case 16: s = 26; break;
    case 17: s = 36; break;
    case 18: s = 21; break;
    case 19: s = 0; break;
    case 20: s = 62; break;
    case 21: s = 45; break;
    case 22: s = 44; break;
    case 23: s = 11; break;
    case 24: s = 8; break;
    case 25: s = 6; break;
    case 26: s = 54; break;
    case 27: s = 18; break;
    case 28: s = 19; break;
    case 29: s = 59; break;
    case 30: s = 9; break;
    case 31: s = 57; break;
    case 32: s = 50; break;
    case 33: s = 15; break;
    case 34: s = 31; break;
    case 35: s = 25; break;
    case 36: s = 13; break;
    case 37: s = 16; break;
    case 38: s = 41; break;
    case 39: s = 37; break;
    case 40: s = 29; break;
    case 41: s = 5; break;
    case 42: s = 38; break;
    case 43: s = 60; break;
    case 44: s = 7; break;
    case 45: s = 27; break;
    case 46: s = 34; break;
    case 47: s = 43; break;
    case 48: s = 58; break;
    case 49: s = 30; break;
    case 50: s = 35; break;
    case 51: s = 3; break;
    case 52: s = 48; break;
    case 53: s = 53; break;
    case 54: s = 52; break;
    case 55: s = 33; break;
    case 56: s = 55; break;
    case 57: s = 12; break;
    case 58: s = 14; break;
    case 59: s = 24; break;
    case 60: s = 42; break;
    case 61: s = 22; break;
    case 62: s = 20; break;
    default: s = 1; break;
    }
    // The low 42 bits give six 7-bit values, from the highest group to the lowest. Each is reduced
    // by s modulo 128.
    int[] arr = new int[6];
    for (int j = 0; j < 6; j++){
    int c = (int)(key >>> 7 * (5 - j) & 127);
    c -= s;
    if (c < 0) c += 128;
    arr[j] = c;
    }
    // Each character is XORed with the values in turn, cycling through them. A zero value stops
    // the pass, leaving later characters unchanged.
    char[] chars = ((String) o).toCharArray();
    for (int k = 0; k < chars.length; k++){
    int v = arr[k % arr.length];
    if (v != 0){
    chars[k] = (char)(chars[k] ^ v);
    } else break;
    }
    // Caching the result here makes later calls return early at the null check above.
    strings[slot] = new String(chars);
    return slot;
    }
    /**
     * Runs on the first call through a linked site. The last argument must be the Long key that
     * names the member to bind.
     */
    private static Object invokeLinked(MethodHandles.Lookup lk, MutableCallSite site, String name, MethodType type, Object[] arguments) {
    try{
    MethodHandle h = linkHandle(lk, site, name, type, (Long)arguments[arguments.length - 1]);
    // Retargeting the site means later calls invoke the resolved handle directly, without
    // resolving again.
    site.setTarget(MethodHandles.explicitCastArguments(h, type));
    // The current call is completed by spreading the collected Object[] back into the handle's
    // arguments.
    return (Object)h.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }catch(Throwable e){
    throw rethrowUnchecked(e);
    }
    }
    /**
     * Creates a call site whose initial target funnels every call into invokeLinked.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lk, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try{
    // Lookup, site, name and type are bound in front, the call's own arguments are collected into
    // an Object[], and the result is cast back to the site's exact type.
    site.setTarget(MethodHandles.explicitCastArguments
    (MethodHandles.insertArguments
    (invokeLinkedHandle().asCollector(Object[].class, type.parameterCount()), 0, lk, site, name, type),
    type));
    return site;
    }catch(Exception e){
    throw new RuntimeException(String.valueOf("") + " : " + name + " : " + type.toString(), e);
    }
    }
    /**
     * Resolves a key to a Method and caches it in the slot. Later calls return the cached Method
     * through the else branch.
     */
    private static Method resolveMethod(long key){
    int slot = decodeSlot(key);
    Object o = linkCache[slot];
    if (o instanceof String){
    String str = strings[slot];
    // The decoded text uses character code 8 as its separator: owner class key, then method name,
    // then one type key per field, each of which must end with the separator.
    int index = str.indexOf(8);
    Class cl = resolveClass(Long.parseLong
    (str.substring(0, index), 36));
    int last = index;
    index = str.indexOf(8, last + 1);
    String name = str.substring(last + 1, index);
    last = index;
    int typesStart = last + 1;
    // Counts the separators after the name. Each one closes a type key.
    int num = -1;
    while(true){
    index = str.indexOf(8, last + 1);
    num++;
    if (index <= -1){
    break;
    } else last = index;
    }
    // The last type is the return type and the rest are parameters. For example, three type fields
    // give two parameters and a return type.
    int num2 = num - 1;
    Class[] args = new Class[num2];
    Class r = null;
    last = typesStart;
    // Keys are parsed in base 36 and resolved as classes. Afterwards r holds the return type.
    for (int i = 0; i < num; i++) {
    index = str.indexOf(8, last);
    r = resolveClass(Long.parseLong
    (str.substring(last, index), 36));
    if(i < num2){
    args[i] = r;
    }
    last = index + 1;
    }
    // The owner and then each superclass are searched for a declared method, stopping after
    // java.lang.Object.
    Class inner = cl;
    Method m = null;
    while (true){
    m = findDeclaredMethod(inner, name, r, num2, args);
    if (m != null){
    linkCache[slot] = m;
    return m;
    }
    if (inner.getName().equals("java.lang.Object")){
    break;
    }
    if ((inner = inner.getSuperclass()) == null) {
    inner = resolveClass(275923834167349L);
    break;
    }
    }
    // Second pass: the interfaces of the owner and of each of its superclasses are searched
    // depth-first.
    inner = cl;
    while(true){
    Class[] ic;
    if ((ic = inner.getInterfaces()) != null) {
    for (int i = 0; i < ic.length; i++) {
    m = findMethod(ic[i], name, r, num2, args);
    if (m != null) {
    linkCache[slot] = m;
    return m;
    }
    }
    }
    if(inner.getName().equals("java.lang.Object")){
    break;
    }
    if ((inner = inner.getSuperclass()) == null) {
    inner = resolveClass(275923834167349L);
    }
    }
    // When no match is found, the message lists the owner, return type, name and parameter types.
    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchMethodException in ").append(cl.getName())
    .append(' ').append(r.getName()).append(' ').append(name).append('(');
    for (int i = 0; i < num2; i++) {
    sb.append(args[i].getName());
    if (i + 1 < num2) {
    sb.append(", ");}
    }
    sb.append(')');
    throw new RuntimeException(sb.toString());
    }else {
    return (Method) o;
    }
    }
    /**
     * Matches by exact name, identical return type and identical parameter classes in order. The
     * first match in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(Class director, String basename, Class derive, int limit, Class[] inputs){
    Method[] m = director.getDeclaredMethods();
    for(Method method : m){
    if(method.getName().equals(basename)
    && method.getReturnType() == derive){
    Class[] m2 = method.getParameterTypes();
    if(m2.length == limit){
    int i = 0;
    while(true){
    if(i >= limit){
    return method;
    }
    if(m2[i] != inputs[i]){
    break;
    }
    i++;
    }
    }
    }
    }
    return null;
    }
    /**
     * Searches the declared methods first, then each superinterface recursively, in declaration
     * order.
     */
    private static Method findMethod(Class director, String basename, Class derive, int limit, Class[] inputs){
    Method method = findDeclaredMethod(director, basename, derive, limit, inputs);
    if(method != null){
    return method;
    }
    Class[] is;
    if((is = director.getInterfaces()) != null && is.length != 0){
    for(int i = 0; i < is.length; i++){
    method = findMethod(is[i], basename, derive, limit, inputs);
    if(method != null){
    return method;
    }
    }
    }
    return null;
    }
    /**
     * Field counterpart of resolveMethod. The text holds the owner key, the field name, and a
     * final type key with no trailing separator.
     */
    private static Field resolveField(long key){
    int slot = decodeSlot(key);
    Object o = linkCache[slot];
    if (o instanceof String){
    String str = strings[slot];
    int index = str.indexOf(8);
    Class cls = resolveClass(Long.parseLong
    (str.substring(0, index), 36));
    int last = index;
    index = str.indexOf(8, last + 1);
    String name = str.substring(last + 1, index);
    last = index;
    Class r = resolveClass(Long.parseLong
    (str.substring(last + 1), 36));
    // At each class level the declared fields are checked before the interfaces, then the search
    // moves to the superclass until java.lang.Object.
    Object inner = cls;
    Field f = null;
    while(true){
    f = findDeclaredField((Class)inner, name, r);
    if(f != null){
    linkCache[slot] = f;
    return f;
    }
    Class[] ic;
    if((ic = ((Class)inner).getInterfaces()) != null){
    for(int i = 0; i < ic.length; i++){
    f = findField(ic[i], name, r);
    if(f != null){
    linkCache[slot] = f;
    return f;
    }
    }
    }
    if(((Class) inner).getName().equals("java.lang.Object")){
    break;
    }
    if((inner = ((Class) inner).getSuperclass()) == null){
    inner = resolveClass(275923834167349L);
    }
    }
    StringBuffer sb = new StringBuffer();
    sb.append("NoSuchFieldException in ").append(cls.getName())
    .append(' ').append(r.getName()).append(' ').append(name);
    throw new RuntimeException(sb.toString());
    }else {
    return (Field) o;
    }
    }
    /**
     * Requires an exact name and an identical field type, so a field of a subtype does not match.
     */
    private static Field findDeclaredField(Class director, String basename, Class derive){
    Field[] f = director.getDeclaredFields();
    for(Field field : f){
    if(field.getName().equals(basename)
    && field.getType() == derive){
    return field;
    }
    }
    return null;
    }
    /**
     * Searches the declared fields first, then superinterfaces depth-first.
     */
    private static Field findField(Class director, String basename, Class derive){
    Field field = findDeclaredField(director, basename, derive);
    if(field != null){
    return field;
    }
    Class[] is;
    if((is = director.getInterfaces()) != null && is.length != 0){
    for(int i = 0; i < is.length; i++){
    field = findField(is[i], basename, derive);
    if(field != null){
    return field;
    }
    }
    }
    return null;
    }
    /**
     * Loads the class named by the slot's decoded text with Class.forName and replaces the text
     * with the Class for later calls.
     */
    private static Class resolveClass(long key){
    Object o = null;
    int slot = decodeSlot(key);
    Object o2 = linkCache[slot];
    try{
    if (o2 instanceof String) {
    o = Class.forName(strings[slot]);
    linkCache[slot] = o;
    return (Class) o;
    }else {
    return (Class) o2;
    }
    }catch(Exception e){
    // Only the exception's text is kept, and the original is not attached as a cause.
    throw new RuntimeException(e.toString());
    }
    }
    /**
     * The first character of the call-site name selects the kind of access. Codes 112, 231, 234
     * and 244 pick getter, setter, static getter and static setter. For methods, 104 picks
     * virtual, 222 picks static, and any other code picks special.
     */
    private static MethodHandle linkHandle(MethodHandles.Lookup lk, MutableCallSite site, String name, MethodType type, long resolverArg){
    Method method = null;
    Field fi = null;
    MethodHandle mh = null;
    char kind = name.charAt(0);
    try{
    if (kind == 112 || kind == 231 || kind == 234 || kind == 244){
    fi = resolveField(resolverArg);
    Class ctl = fi.getDeclaringClass();
    String fieldName = fi.getName();
    Class dt = fi.getType();
    if (kind == 112){
    mh = lk.findGetter(ctl, fieldName, dt);
    }else {
    if (kind == 231) {
    mh = lk.findSetter(ctl, fieldName, dt);
    } else if (kind == 234) {
    mh = lk.findStaticGetter(ctl, fieldName, dt);
    } else {
    mh = lk.findStaticSetter(ctl, fieldName, dt);
    }
    }
    }else {
    method = resolveMethod(resolverArg);
    Class ctl = method.getDeclaringClass();
    String methodName = method.getName();
    MethodType methodType = MethodType.methodType
    (method.getReturnType(), method.getParameterTypes());
    if (kind == 104) {
    mh = lk.findVirtual(ctl, methodName, methodType);} else if (kind == 222) {
    mh = lk.findStatic(ctl, methodName, methodType);
    } else {
    // findSpecial uses the declaring class as the caller, so the lookup must have private access
    // to that class.
    mh = lk.findSpecial(ctl, methodName, methodType, ctl);
    }
    }
    // An ignored long is added last, so the handle accepts the key that each call site passes as
    // its final argument.
    mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
    return mh;
    }catch(Exception e){
    StringBuilder sb2 = new StringBuilder();
    sb2.append(e.getClass().getName()).append(" : ");
    sb2.append(fi != null ? fi.toString() : (method != null ? method.toString() : " null ")).append(" : ");
    sb2.append(e.toString());
    throw new RuntimeException(sb2.toString());
    }
    }


    /**
     * Generic erasure lets a checked Throwable be thrown without wrapping or declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * The handle is created once and kept in cell 0. A lookup failure is stored as a LinkageError
     * and thrown again on every later call.
     */
    private static MethodHandle invokeLinkedHandle(){
        CallLinkage entry = CallLinkage.cells.get(0);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(0, MethodHandles.lookup().findStatic(FeedPanel.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException error) {
                entry = CallLinkage.keep(0, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                entry = CallLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }
    /**
     * Matches the parameters of invokeLinked: lookup, site, name, type and the collected
     * arguments.
     */
    private static MethodType invokeLinkedType(){
    Class<?>[] parameter = new Class<?>[5];
    parameter[0] = MethodHandles.Lookup.class;
    parameter[1] = MutableCallSite.class;
    parameter[2] = String.class;
    parameter[3] = MethodType.class;
    parameter[4] = Object[].class;
    return (MethodType.methodType(Object.class, parameter));
    }
    /**
     * Same caching scheme as invokeLinkedHandle, using cell 2 for the bootstrap handle.
     */
    private static MethodHandle bootstrapHandle(){
        CallLinkage entry = CallLinkage.cells.get(2);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(2, MethodHandles.lookup().findStatic(FeedPanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                entry = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                entry = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }
    /**
     * Matches bootstrap, which returns a CallSite for a lookup, name and type.
     */
    private static MethodType bootstrapType(){
    Class<?>[] parameter = new Class<?>[3];
    parameter[0] = MethodHandles.Lookup.class;
    parameter[1] = String.class;
    parameter[2] = MethodType.class;
    return (MethodType.methodType(CallSite.class, parameter));
    }
    /**
     * invokeExact in readText and readOtherText needs exactly this (int, long) to String type,
     * including the String cast at the call.
     */
    private static MethodType textType(){
    Class<?>[] parameter = new Class<?>[2];
    parameter[0] = Integer.TYPE;
    parameter[1] = Long.TYPE;
    return (MethodType.methodType(String.class, parameter));
    }
    /**
     * Builds its call site once in cell 3 and then calls its current target with the id and key.
     * Any throwable is passed on unwrapped.
     */
    private static String readOtherText(int id, long key){
        CallLinkage entry = CallLinkage.cells.get(3);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                entry = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, key);
        } catch (Throwable throwable) {
            throw CallLinkage.<RuntimeException>pass(throwable);
        }
    }
    /**
     * Same as readOtherText but uses its own site in cell 1, so the two relink independently.
     */
    private static String readText(int id, long key){
        CallLinkage entry = CallLinkage.cells.get(1);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                entry = CallLinkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, key);
        } catch (Throwable throwable) {
            throw CallLinkage.<RuntimeException>pass(throwable);
        }
    }
    /**
     * A cache entry holding either a linked value or the LinkageError from creating it.
     */
    private static final class CallLinkage {
        /**
         * Four cells: 0 for the invokeLinked handle, 1 for the readText site, 2 for the bootstrap
         * handle, 3 for the readOtherText site.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets only the first entry stored for a cell remain. A racing caller gets
         * that entry back instead of its own.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error)); return cells.get(cell);
        }
        /**
         * A stored error is thrown on every access rather than retrying the link.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Checks that the bootstrap result is a CallSite whose target type equals the requested
         * type in arguments[2]. Errors pass through as they are, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. The result is
         * passed through an identity handle of the class in arguments[2], which converts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Turns a reflective failure into the matching LinkageError, returning the cause directly
         * if it already is one.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The later checks override the base IncompatibleClassChangeError, so the most
            // specific error type is returned.
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the original exception's cause when there is one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        /**
         * Same erasure technique as rethrowUnchecked, used so that invokeExact failures leave
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }

}
