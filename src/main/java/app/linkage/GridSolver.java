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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GridSolver extends Module implements Toggleable {

    private static final Object[] memberCache = new Object[5];
    private static final String[] memberNames = new String[5];

    private final int[] tier6Codes, tier7Codes, tier8Codes, tier5Codes;

    private final BooleanSetting autoSolve = BooleanSetting.create(this,
            decodeString0(2637, 317380055979264L),
            false,
            decodeString1(2638, 317380055979264L));
    private final BooleanSetting scanAll = BooleanSetting.create(this,
            decodeString2(2639, 317380055979264L),
            false,
            decodeString3(2640, 317380055979264L));
    private final BooleanSetting retryEnabled = BooleanSetting.create(this,
            decodeString4(2641, 317380055979264L),
            false,
            decodeString5(2642, 317380055979264L));
    private final BooleanSetting shuffleEnabled = BooleanSetting.create(this,
            decodeString6(2643, 317380055979264L),
            false,
            decodeString7(2644, 317380055979264L));
    private final RangeValue delaySetting = RangeValue.create(this,
            decodeString8(2645, 317380055979264L),
            decodeString9(2646, 317380055979264L),
            "",
            0D,
            150D,
            200D,
            300D,
            5D);
    private final RuleGroup cellFilter = RuleGroup.createWithRules(this,
            decodeString10(2647, 317380055979264L),
            decodeString11(2648, 317380055979264L),
            RuleGroup.RED, Collections.emptyList());

    private final Timer clickTimer = new Timer();
    private final Timer moveTimer = new Timer();

    boolean busy = false;
    boolean waiting = false;
    private boolean scanDone = false;
    private int currentIndex = -1;
    private ArrayList<Integer> candidates = new ArrayList<>();
    private CandidateTracker clicker = new CandidateTracker(this);

    static {
        initTables();
    }

    public GridSolver() {
        super(Strings.get(2635), -208, ModuleCategory.swatchK, Strings.get(2636));
        addSettings(autoSolve, scanAll, retryEnabled, shuffleEnabled, delaySetting, cellFilter);
        if (Config3.getCachedValue() >= 35) {
            this.tier8Codes = new int[]{};
            this.tier7Codes = new int[]{};
            this.tier6Codes = new int[]{623, 627, 631, 635, 639, 643};
            this.tier5Codes = new int[]{};
        } else {
            this.tier8Codes = new int[]{};
            this.tier7Codes = new int[]{};
            this.tier6Codes = new int[]{};
            this.tier5Codes = new int[]{};
        }
    }

    @MethodHint
    public void onTick(TickEvent event) {
        if (AppController.current.getModuleManager().isBlocked(GridSolver.class)) {
            busy = false;
            return;
        }

        if (AppController.current.isPaused()) {
            busy = false;
            return;
        }

        if (Settings.getPlayer().isDead()) {
            return;
        }

        if (Settings.getWorld().isEmpty()) {
            return;
        }

        if (waiting) {
            if (!clickTimer.hasElapsed((int) delaySetting.randomValue() + 200)) {
                return;
            }
            if (!moveTimer.hasElapsed((int) delaySetting.randomValue() + 200)) {
                return;
            }

            if (Settings.getScreen().isOpen()) {
                Settings.getPlayer().closeInventory();
            }

            resetState();
            return;
        }

        if (Settings.getScreen().isEmpty()) {
            resetState();
            return;
        }

        if (!Settings.getScreen().hasFlag(Constants.MENU_FLAG)) {
            resetState();
            return;
        }

        ViewState screen = new ViewState(Settings.getScreen());

        if (autoSolve.getCurrent() && !isRightTarget(screen)) {
            resetState();
            return;
        }

        if (!retryEnabled.getCurrent() && isBoardComplete()) {
            waiting = true;
            clickTimer.reset();
            moveTimer.reset();
            busy = false;
            return;
        }

        if (!scanDone) {
            refreshCandidates();
            return;
        }

        if (!candidates.isEmpty()) {
            int targetSlot = candidates.get(0);

            // dynamic click interval based on distance
            int gridFrom = currentIndex;
            int gridTo = targetSlot;
            int score = computeScore(gridFrom, gridTo);

            if (!clickTimer.hasElapsed((int) delaySetting.randomValue() + score)) {
                return;
            }
            if (!moveTimer.hasElapsed((int) delaySetting.randomValue() + 100)) {
                return;
            }

            busy = true;
            currentIndex = targetSlot;
            Settings.getController().clickWindow(
                    screen.getOwner().getWindowId(),
                    targetSlot, 0, 1, Settings.getPlayer());
            clickTimer.reset();
            candidates.remove(0);
        } else {
            busy = false;
            if (!retryEnabled.getCurrent()) {
                waiting = true;
                clickTimer.reset();
            }
            currentIndex = -1;
        }
    }

    @Override
    public boolean isActive() {
        if (!isEnabled()) return false;
        return busy;
    }

    private int computeScore(int gridFrom, int gridTo) {
        int mx = gridFrom % 9;
        int my = (gridFrom - mx) / 9;
        int tx = gridTo % 9;
        int ty = (gridTo - tx) / 9;
        double dist = Geometry.gridDistance(tx, ty, mx, my);
        if (dist < 3) dist = 0;
        return (int) (dist * 30);
    }

    private void resetState() {
        candidates.clear();
        waiting = false;
        currentIndex = -1;
        busy = false;
        scanDone = false;
    }

    private void collectCandidates(ViewState screen) {
        Chest chest = screen.getTexture();
        for (int i = 0; i < chest.getChildCount(); i++) {
            ValueHandle item = chest.getChildAt(i);

            if (item.isEmptyValue() || item.toString().contains(decodeString16(2649, 317380055979264L))) {
                continue;
            }
            if (cellFilter.matchesFlag(item, true)) {
                continue;
            }
            if (item.getType().hasFlag(Constants.TRACKABLE_FLAG)) {
                if (isTileCandidate(item)) {
                    continue;
                }
            }

            candidates.add(i);
        }
    }

    private boolean isTileCandidate(ValueHandle dp) {
        if (!dp.getType().isUsable() || !dp.getType().hasFlag(Constants.TRACKABLE_FLAG)) {
            return false;
        }
        for (Object child : new NodeList(dp.getType().getItems()).loadChildren(dp)) {
            GlDepthHolder row = new GlDepthHolder(child);
            if (row.getFormat() == 19 ||
                    row.getFormat() == 7 ||
                    row.getFormat() == 2 ||
                    row.getFormat() == 18 ||
                    row.getFormat() == 15) {
                return true;
            }
        }
        return false;
    }

    private boolean isRightTarget(ViewState screen) {
        Chest chest = screen.getTexture();
        String screenTitle = screen.getName();

        if (Config3.getCachedValue() >= 35) {
            String targetName = ElementList.fromQuery(decodeString12(2650, 317380055979264L)).getName().toLowerCase();
            String targetNameEasy = ElementList.fromQuery(decodeString13(2651, 317380055979264L)).getName().toLowerCase();
            return screenTitle.equalsIgnoreCase(targetName) ||
                    screenTitle.equalsIgnoreCase(targetNameEasy);
        } else {
            String title = ElementList.fromQuery(decodeString14(2652, 317380055979264L)).getLabel().toLowerCase();
            String titleEasy = ElementList.fromQuery(decodeString15(2653, 317380055979264L)).getLabel().toLowerCase();
            return (!chest.isHidden() || screenTitle.equalsIgnoreCase(title) || screenTitle.equalsIgnoreCase(titleEasy));
        }
    }

    private boolean isBoardComplete() {
        PlayerInventory inv = Settings.getPlayer().getInventory();
        for (int i = 9; i <= 44; i++) {
            ValueHandle dp = inv.getAt(i).getValue();
            if (!dp.isEmptyValue() && !dp.toString().contains(decodeString17(2654, 317380055979264L))) {
                continue;
            }
            return false;
        }
        return true;
    }

    private void refreshCandidates() {
        moveTimer.reset();
        clickTimer.reset();
        candidates.clear();
        clicker.reset();

        ViewState screen = new ViewState(Settings.getScreen());

        if (scanAll.getCurrent()) {
            Chest chest = screen.getTexture();
            for (int i = 0; i < chest.getChildCount(); i++) {
                ValueHandle item = chest.getChildAt(i);

                if (item.isEmptyValue()) {
                    continue;
                }
                if (cellFilter.matchesFlag(item, true)) {
                    continue;
                }
                if (clicker.recordCandidate(item, i)) {
                    continue;
                }
                if (!item.getType().isUsable()) {
                    continue;
                }
                if (item.getType().hasFlag(Constants.TRACKABLE_FLAG) && isTileCandidate(item)) {
                    continue;
                }
                candidates.add(i);
            }
        } else {
            collectCandidates(screen);
        }

        if (scanAll.getCurrent()) {
            clickBoardCells();
            candidates.addAll(clicker.getSelectedSlots());
        }

        if (shuffleEnabled.getCurrent() && shuffleEnabled.getCurrent()) {
            Collections.shuffle(candidates);
            try {
                candidates.sort(new IndexComparator(currentIndex));
            } catch (Exception ex) {
            }
        }

        scanDone = true;
    }

    private void clickBoardCells() {
        TextField2 player = Settings.getPlayer();
        if (player.isDead()) {
            return;
        }

        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < 45; i++) {
            ValueHandle dp = inv.getAt(i).getValue();
            if (dp.isEmptyValue() || dp.getType().isEmpty()) {
                continue;
            }
            clicker.recordCandidate(dp, -1);
        }
    }

    private int rankTile(ValueHandle dp) {
        int code = dp.getType().getNumericId();
        for (int c : tier8Codes) {
            if (code == c) {
                return 8;
            }
        }
        for (int c : tier7Codes) {
            if (code == c) {
                return 7;
            }
        }
        for (int c : tier6Codes) {
            if (code == c) {
                return 6;
            }
        }
        for (int c : tier5Codes) {
            if (code == c) {
                return 5;
            }
        }
        return -1;
    }

    static int rankTileOf(GridSolver solver, ValueHandle item) {
        return solver.rankTile(item);
    }

    // Decrypts the descriptor at the table index packed into the key, once, and returns that index
    private static int decodeIndex(long encodedValue) {
        int index = (int) (encodedValue >>> 46);
        String name = memberNames[index];
        if (name != null) {
            return index;
        }
        Object ce = memberCache[index];
        if (!(ce instanceof String)) {
            return index;
        }
        String encoded = (String) ce;
        int shiftByIndex = (int) (encodedValue >>> 42 & 63L);
        int blockedSum = 0;
        switch (shiftByIndex) {
            case 0:
                blockedSum = 33;
                break;
            case 1:
                blockedSum = 36;
                break;
            case 2:
                blockedSum = 14;
                break;
            case 3:
                blockedSum = 47;
                break;
            case 4:
                blockedSum = 21;
                break;
            case 5:
                blockedSum = 43;
                break;
            case 6:
                blockedSum = 57;
                break;
            case 7:
                blockedSum = 12;
                break;
            case 8:
                blockedSum = 54;
                break;
            case 9:
                blockedSum = 42;
                break;
            case 10:
                blockedSum = 52;
                break;
            case 11:
                blockedSum = 56;
                break;
            case 12:
                blockedSum = 61;
                break;
            case 13:
                blockedSum = 51;
                break;
            case 14:
                blockedSum = 40;
                break;
            case 15:
                blockedSum = 26;
                break;
            case 16:
                blockedSum = 62;
                break;
            case 17:
                blockedSum = 24;
                break;
            case 18:
                blockedSum = 16;
                break;
            case 19:
                blockedSum = 11;
                break;
            case 20:
                blockedSum = 7;
                break;
            case 21:
                blockedSum = 41;
                break;
            case 22:
                blockedSum = 23;
                break;
            case 23:
                blockedSum = 27;
                break;
            case 24:
                blockedSum = 8;
                break;
            case 25:
                blockedSum = 22;
                break;
            case 26:
                blockedSum = 38;
                break;
            case 27:
                blockedSum = 25;
                break;
            case 28:
                blockedSum = 30;
                break;
            case 29:
                blockedSum = 20;
                break;
            case 30:
                blockedSum = 10;
                break;
            case 31:
                blockedSum = 48;
                break;
            case 32:
                blockedSum = 39;
                break;
            case 33:
                blockedSum = 35;
                break;
            case 34:
                blockedSum = 32;
                break;
            case 35:
                blockedSum = 55;
                break;
            case 36:
                blockedSum = 13;
                break;
            case 37:
                blockedSum = 45;
                break;
            case 38:
                blockedSum = 53;
                break;
            case 39:
                blockedSum = 34;
                break;
            case 40:
                blockedSum = 9;
                break;
            case 41:
                blockedSum = 60;
                break;
            case 42:
                blockedSum = 44;
                break;
            case 43:
                blockedSum = 46;
                break;
            case 44:
                blockedSum = 28;
                break;
            case 45:
                blockedSum = 1;
                break;
            case 46:
                blockedSum = 0;
                break;
            case 47:
                blockedSum = 63;
                break;
            case 48:
                blockedSum = 15;
                break;
            case 49:
                blockedSum = 37;
                break;
            case 50:
                blockedSum = 59;
                break;
            case 51:
                blockedSum = 49;
                break;
            case 52:
                blockedSum = 2;
                break;
            case 53:
                blockedSum = 6;
                break;
            case 54:
                blockedSum = 29;
                break;
            case 55:
                blockedSum = 19;
                break;
            case 56:
                blockedSum = 3;
                break;
            case 57:
                blockedSum = 17;
                break;
            case 58:
                blockedSum = 58;
                break;
            case 59:
                blockedSum = 50;
                break;
            case 60:
                blockedSum = 18;
                break;
            case 61:
                blockedSum = 5;
                break;
            case 62:
                blockedSum = 4;
                break;
            case 63:
                blockedSum = 31;
                break;
        }
        int shift = blockedSum;
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            keys[k] = (int) (encodedValue >>> 7 * (5 - k) & 127L);
            keys[k] -= shift;
            if (keys[k] < 0) {
                keys[k] = 128 + keys[k];
            }
        }
        char[] chars = encoded.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int offset = keys[k % keys.length];
            if (offset == 0) {
                break;
            }
            chars[k] ^= offset;
        }
        memberNames[index] = new String(chars);
        return index;
    }

    private static Class resolveClass(long encodedValue) {
        int index = decodeIndex(encodedValue);
        Class out = null;
        Object obj = memberCache[index];
        try {
            if (obj instanceof String) {
                out = Class.forName(memberNames[index]);
                memberCache[index] = out;
            } else {
                out = (Class) obj;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return out;
    }

    private static Field resolveField(long encodedValue) {
        int index = decodeIndex(encodedValue), i;
        Object obj = memberCache[index];
        String classAndNames;
        int startIndex;
        int endIndex;
        if (obj instanceof String) {
            classAndNames = memberNames[index];
            startIndex = -1;
            endIndex = classAndNames.indexOf((char) 8);
            Class ownerClass = resolveClass(Long.parseLong(classAndNames.substring(startIndex + 1, endIndex), 36));
            startIndex = endIndex;
            endIndex = classAndNames.indexOf((char) 8, startIndex + 1);
            String name = classAndNames.substring(startIndex + 1, endIndex);
            Class fieldClass = resolveClass(Long.parseLong(classAndNames.substring(endIndex + 1), 36));
            for (Class nextClass = ownerClass; ; ) {
                Field field = findDeclaredField(nextClass, name, fieldClass);
                if (field != null) {
                    memberCache[index] = field;
                    return field;
                }
                Class[] inter = nextClass.getInterfaces();
                for (i = 0; inter != null && i < inter.length; i++) {
                    field = findFieldInHierarchy(inter[i], name, fieldClass);
                    if (field != null) {
                        memberCache[index] = field;
                        return field;
                    }
                }
                if (nextClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((nextClass = nextClass.getSuperclass()) == null) {
                    nextClass = resolveClass(267776240184099L);
                }
            }
            StringBuffer builder = new StringBuffer();
            builder.append("NoSuchFieldException in ").append(ownerClass.getName())
                    .append(' ').append(fieldClass.getName())
                    .append(' ').append(name);
            throw new RuntimeException(builder.toString());
        }
        return (Field) obj;
    }

    private static Field findDeclaredField(Class owner, String name, Class fieldClass) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldClass) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class fieldClass) {
        Field field = findDeclaredField(owner, name, fieldClass);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInHierarchy(interfaces[i], name, fieldClass);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long encodedValue) {
        int index = decodeIndex(encodedValue);
        Object obj = memberCache[index];
        if (obj instanceof String) {
            String descriptor = memberNames[index];
            int nameStart = descriptor.indexOf(8);
            Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            // the last type in the list is the return type
            Class returnType = null;
            int typeStart = nameEnd + 1;
            for (int k = 0; k < typeCount; k++) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (k < parameterCount) {
                    parameterTypes[k] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            Class nextClass = ownerClass;
            while (true) {
                Method method = findDeclaredMethod(nextClass, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    memberCache[index] = method;
                    return method;
                }
                if (nextClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((nextClass = nextClass.getSuperclass()) == null) {
                    resolveClass(267776240184099L);
                    break;
                }
            }
            Class interfaceOwner = ownerClass;
            while (true) {
                Class[] interfaces;
                if ((interfaces = interfaceOwner.getInterfaces()) != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Method method = findMethodInHierarchy(interfaces[k], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            memberCache[index] = method;
                            return method;
                        }
                    }
                }
                if (interfaceOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((interfaceOwner = interfaceOwner.getSuperclass()) == null) {
                    interfaceOwner = resolveClass(267776240184099L);
                }
            }
            StringBuffer builder = new StringBuffer();
            builder.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int k = 0;
            while (k < parameterCount) {
                builder.append(parameterTypes[k].getName());
                if (++k < parameterCount) {
                    builder.append(", ");
                }
            }
            builder.append(')');
            throw new RuntimeException(builder.toString());
        }
        return (Method) obj;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int k = 0;
                    while (true) {
                        if (k >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[k] != parameterTypes[k]) {
                            break;
                        }
                        k++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int k = 0; k < interfaces.length; k++) {
                Method inherited = findMethodInHierarchy(interfaces[k], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // The first character of the kind selects a method or field handle and how it is accessed
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long encodedValue) {
        char tag = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (tag != 'M' && tag != '\u00cf' && tag != '\u00c9' && tag != '\u00ff') {
                method = resolveMethod(encodedValue);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == 'W') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (tag == 'w') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(encodedValue);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (tag == 'M') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (tag == '\u00cf') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (tag == '\u00c9') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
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

    private static Object linkSite(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(1, MethodHandles.lookup().findStatic(GridSolver.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.store(1, null, error);
            }
        }
        return (MethodHandle) linked.getCallSite();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString2(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(3, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString3(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(4, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString4(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(5, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString5(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(6, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString6(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(7, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString7(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(8, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString8(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(9, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString9(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(10, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString10(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(11, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString11(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(12, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString12(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(13, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString13(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(14, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString14(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(15, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString15(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(16, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString16(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(17, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static String decodeString17(int decodeValue, long encodedValue) {
        // code for decoding strings
        CallSiteCache linked = CallSiteCache.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(18, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.store(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.getCallSite()).getTarget().invokeExact(decodeValue, encodedValue);
        } catch (Throwable ex) {
            throw CallSiteCache.rethrowUnchecked(ex);
        }
    }

    private static MethodHandle dispatchHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCache.store(19, MethodHandles.lookup().findStatic(GridSolver.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.store(19, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.store(19, null, error);
            }
        }
        return (MethodHandle) linked.getCallSite();
    }

    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static void initTables() {
        memberCache[0] = "";
        memberCache[1] = int.class;
        memberNames[1] = "java/lang/Integer";
        memberCache[2] = "";
        memberCache[3] = "";
        memberCache[4] = "";
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(20);

        final Object callSite;
        final LinkageError error;

        CallSiteCache(Object callSite, LinkageError error) {
            this.callSite = callSite;
            this.error = error;
        }

        // The first stored result for a cell wins; later callers get that same one
        static CallSiteCache store(int cell, Object callSite, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(callSite, error));
            return cells.get(cell);
        }

        Object getCallSite() {
            if (error != null) {
                throw error;
            }
            return this.callSite;
        }

        static Object createSite(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object constant = bootstrapMethod.invokeWithArguments(args);
                if (constant instanceof CallSite) {
                    if (((CallSite) constant).getTarget().type().equals(args[2])) {
                        return constant;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object createConstant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() >= 2
                        && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                e = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(exception.getMessage());
            }
            e.initCause(exception.getCause() == null ? exception : exception.getCause());

            return e;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }
}
