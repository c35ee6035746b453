package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ActionScheduler extends Module implements Toggleable {
    private final BooleanSetting primaryGate = BooleanSetting.create(this, decodeString0(795, 293250971442783L), true, decodeString1(796, 293250971442783L));
    private final BooleanSetting secondaryGate = BooleanSetting.create(this, decodeString2(797, 293250971442783L), true, decodeString3(798, 293250971442783L));
    private final BooleanSetting autoMode = BooleanSetting.create(this, decodeString4(799, 293250971442783L), true, decodeString5(800, 293250971442783L));
    private final BooleanSetting optionGate;
    private final BooleanSetting activeGate;
    private final RangeValue range;
    private final Queue<ViewportRequest> pendingActions;
    private final Timer queueTimer;
    private final Timer refreshTimer;
    private final History history;
    private final int[] tier5Ids;
    private final int[] tier6Ids;
    private final int[] tier7Ids;
    private final int[] tier8Ids;
    private PlayerInventory handler;
    private boolean waiting;
    private boolean busy;
    private Object lastState;

    public ActionScheduler() {
        super(Strings.get(793), -12399628, ModuleCategory.swatchK, Strings.get(794));
        this.optionGate = BooleanSetting.create(this, decodeString7(801, 293250971442783L), false, decodeString8(802, 293250971442783L));
        this.activeGate = BooleanSetting.create(this, decodeString9(803, 293250971442783L), false, decodeString10(804, 293250971442783L));
        this.range = RangeValue.create(this, decodeString11(805, 293250971442783L), decodeString12(806, 293250971442783L), new StringBuilder().toString(), 1.0, 100.0, 120.0, 200.0, 1.0);
        this.queueTimer = new Timer();
        this.refreshTimer = new Timer();
        this.history = new History(20);
        this.pendingActions = new ConcurrentLinkedQueue();
        this.addSettings(this.primaryGate, this.secondaryGate, this.autoMode, this.optionGate, this.activeGate, this.range);
        if (Config3.getCachedValue() >= 35) {
            this.tier8Ids = new int[] {};
            this.tier6Ids = new int[] { 623, 627, 631, 635, 639, 643 };
            this.tier5Ids = new int[] {};
            this.tier7Ids = new int[] {};
        }
        else {
            this.tier8Ids = new int[] {  };
            this.tier6Ids = new int[] {  };
            this.tier5Ids = new int[] {  };
            this.tier7Ids = new int[] {  };
        }
    }

    @MethodHint
    public void update(final TickEvent tickEvent) {
        if (AppController.current.getModuleManager().isBlocked(ActionScheduler.class) || AppController.current.isPaused()) {
            this.pendingActions.clear();
            return;
        }
        this.refreshState();
        final TextField2 getPlayer = Settings.getPlayer();
        if (!getPlayer.getCarried().isEmpty() && getPlayer.getCarried().getAmount() != 0) {
            return;
        }
        if (this.primaryGate.getValue() && !Settings.getScreen().hasFlag(Constants.FLAG_A) && !Settings.getScreen().hasFlag(Constants.FLAG_B)) {
            this.pendingActions.clear();
        }
        if (this.secondaryGate.getValue() && !Settings.getScreen().hasFlag(Constants.FLAG_A) && !Settings.getScreen().hasFlag(Constants.FLAG_B)) {
            this.pendingActions.clear();
            return;
        }
        if (!this.refreshTimer.hasElapsed(100L + (long)this.range.randomValue())) {
            return;
        }
        if (!this.pendingActions.isEmpty()) {
            if (!this.queueTimer.hasElapsed((long)this.range.randomValue())) {
                return;
            }
            this.pendingActions.poll().execute();
            this.queueTimer.reset();
            return;
        }
        else if (this.busy) {
            if (!Settings.getScreen().isActive()) {
                return;
            }
            getPlayer.closeScreen();
            this.busy = false;
            this.waiting = false;
            return;
        }
        else {
            if (this.activeGate.getValue()) {
                this.history.record(getPlayer);
                if (this.history.isTriggered()) {
                    this.refreshTimer.reset();
                    return;
                }
            }
            for (int n = 5; n < 9; ++n) {
                final int bestSlot = this.findBestSlot(n, this.autoMode.getValue());
                if (bestSlot == -1) {
                    continue;
                }
                if (this.primaryGate.getValue() && !Settings.getScreen().hasFlag(Constants.FLAG_A)) {
                    if (!this.refreshTimer.hasElapsed(200L + (long)this.range.randomValue())) {
                        return;
                    }
                    final ToggleHolder2 getToggle = Settings.getOptions().getToggle();
                    if (Config3.getCachedValue() >= 35) {
                        PacketSender.sendToggle(getToggle);
                    }
                    else {
                        PacketSender.sendToggle(getToggle, true);
                        PacketSender.sendToggle(getToggle, false, false);
                    }
                    this.waiting = true;
                    return;
                }
                if (getPlayer.getInventory().getSlot(bestSlot).getElement().hasValue()) {
                    if (this.optionGate.getValue()) {
                        this.enqueue(getPlayer.getInventory().getWindowId(), n, 0, 0);
                        this.enqueue(getPlayer.getInventory().getWindowId(), -999, 0, 0);
                    }
                    else {
                        this.enqueue(getPlayer.getInventory().getWindowId(), n, 0, 1);
                    }
                }
                this.enqueue(getPlayer.getInventory().getWindowId(), bestSlot, 0, 1);
            }
            if (this.waiting && this.pendingActions.isEmpty()) {
                this.busy = true;
                this.refreshTimer.reset();
            }
            return;
        }
    }

    @Override
    public boolean isActive() {
        return this.isEnabled() && this.pendingActions.size() > 0;
    }

    @Override
    public String describe() {
        if (this.activeGate.getValue() && this.history.isTriggered()) {
            return Config2.label + decodeString6(807, 293250971442783L);
        }
        return super.describe();
    }

    private void refreshState() {
        final Object b = Settings.getScreen().getSnapshot();
        if (b != this.lastState) {
            this.refreshTimer.reset();
        }
        this.lastState = b;
    }

    private int findBestSlot(final int n, final boolean b) {
        int n2 = -1;
        final TextField2 getPlayer = Settings.getPlayer();
        final ValueHandle getElement = getPlayer.getInventory().getSlot(n).getElement();
        double scoreItem = 0.0;
        double n3 = 999.0;
        if (getElement.hasValue()) {
            scoreItem = ItemScorer.scoreItem(getElement);
            n3 = this.costOf(n);
        }
        double n4 = scoreItem;
        double n5 = n3;
        for (int i = 9; i < 45; ++i) {
            if (!getPlayer.getInventory().getSlot(i).getElement().hasValue()) {
                continue;
            }
            final ValueHandle getElement2 = getPlayer.getInventory().getSlot(i).getElement();
            if (this.tierOf(getElement2) != -1) {
                if (this.tierOf(getElement2) != n) {
                    continue;
                }
                final double scoreItem2 = ItemScorer.scoreItem(getElement2);
                final double costOf = this.costOf(i);
                if (scoreItem2 > n4) {
                    n4 = scoreItem2;
                    n2 = i;
                    n5 = costOf;
                }
                else if (b && scoreItem2 == n4 && costOf < n5) {
                    n5 = costOf;
                    n2 = i;
                }
            }
        }
        return n2;
    }

    private void enqueue(final int n, final int n2, final int n3, final int n4) {
        this.pendingActions.add(new ViewportRequest(n, n2, n3, n4));
    }

    private int costOf(final int n) {
        final TextField2 getPlayer = Settings.getPlayer();
        return getPlayer.getInventory().getSlot(n).getElement().hasValue() ? getPlayer.getInventory().getSlot(n).getElement().getAmount() : 999;
    }

    private int tierOf(final ValueHandle getElement) {
        for (final int n : this.tier8Ids) {
            if (getElement.getType().getNumericId() == n) {
                return 8;
            }
        }
        for (final int n2 : this.tier7Ids) {
            if (getElement.getType().getNumericId() == n2) {
                return 7;
            }
        }
        for (final int n3 : this.tier6Ids) {
            if (getElement.getType().getNumericId() == n3) {
                return 6;
            }
        }
        for (final int n4 : this.tier5Ids) {
            if (getElement.getType().getNumericId() == n4) {
                return 5;
            }
        }
        return -1;
    }

    @Override
    public void reset() {
        super.reset();
        this.waiting = false;
        this.busy = false;
    }
    
    private static final Object[] resolvedCache = new Object[5];

    private static final String[] stringCache = new String[5];

    static {
        initCaches();
    }

    private static void initCaches() {
        Object[] entries = resolvedCache;
        entries[0] = "";
        entries[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    private static Method resolveMethod(long marker) {
        int index = decodeIndex(marker);
        Object entry = resolvedCache[index];
        if (!(entry instanceof String)) return (Method)entry;
        String text = stringCache[index];
        int separatorA = text.indexOf(8);
        Class<?> ownerType = resolveClass(Long.parseLong(text.substring(0, separatorA), 36));
        int separatorB = text.indexOf(8, separatorA + 1);
        String methodName = text.substring(separatorA + 1, separatorB);
        int cursor = separatorB;
        int parameterCount = -1;
        do {
            parameterCount++;
            cursor++;
        } while ((cursor = text.indexOf(8, cursor)) > -1);
        Class[] parameterTypes = new Class[parameterCount - 1];
        Class lastParameterType = null;
        cursor = separatorB + 1;
        for (int index2 = 0; index2 < parameterCount; index2++) {
            int nextSeparator = text.indexOf(8, cursor);
            Class<?> parameterType = resolveClass(Long.parseLong(text.substring(cursor, nextSeparator), 36));
            lastParameterType = parameterType;
            if (index2 < parameterTypes.length) parameterTypes[index2] = parameterType;
            cursor = nextSeparator + 1;
        }
        Method method = null;
        Class<?> scan = ownerType;
        while (true) {
            Method found = findDeclaredMethod(scan, methodName, lastParameterType, parameterTypes.length, parameterTypes);
            if (found != null) {
                method = found;
                resolvedCache[index] = method;
                return method;
            }
            if (scan.getName().equals("java.lang.Object")) break;
            scan = scan.getSuperclass();
            if (scan == null) {
                resolveClass(219169007195561L);
                break;
            }
        }
        scan = ownerType;
        while (true) {
            Class[] interfaces = scan.getInterfaces();
            if (interfaces != null) {
                for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                    Method found = findMethod(interfaces[interfaceIndex], methodName, lastParameterType, parameterTypes.length, parameterTypes);
                    if (found != null) {
                        method = found;
                        resolvedCache[index] = method;
                        return method;
                    }
                }
            }
            if (scan.getName().equals("java.lang.Object")) {
                break;
            }
            scan = scan.getSuperclass();
            if (scan == null) scan = resolveClass(219169007195561L);
        }
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(ownerType.getName()).append(' ')
            .append(lastParameterType.getName()).append(' ').append(methodName).append('(');
        for (int argIndex = 0; argIndex < parameterTypes.length; ) {
            message.append(parameterTypes[argIndex].getName());
            if (++argIndex < parameterTypes.length) message.append(", ");
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    private static Class resolveClass(long marker) {
        Class<?> ref = null;
        int index = decodeIndex(marker);
        Object entry = resolvedCache[index];
        try {
            if (entry instanceof String) {
                ref = Class.forName(stringCache[index]);
                resolvedCache[index] = ref;
                return ref;
            }
        } catch (Exception error) {
            throw new RuntimeException(error.toString());
        }
        ref = (Class)entry;
        return ref;
    }

    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
            return callSite;
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(15);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause((failure.getCause() == null) ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T)failure;
        }
    }

    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String action, final MethodType type, final long marker) {
        Method method = null;
        Field field = null;
        try {
            MethodHandle target;
            if (action.charAt(0) == 'B' || action.charAt(0) == 'Ù' || action.charAt(0) == 'w' || action.charAt(0) == 'û') {
                field = resolveField(marker);
                final Class<?> owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type2 = field.getType();
                if (action.charAt(0) == 'B') {
                    target = lookup.findGetter(owner, name, type2);
                }
                else if (action.charAt(0) == 'Ù') {
                    target = lookup.findSetter(owner, name, type2);
                }
                else if (action.charAt(0) == 'w') {
                    target = lookup.findStaticGetter(owner, name, type2);
                }
                else {
                    target = lookup.findStaticSetter(owner, name, type2);
                }
            }
            else {
                method = resolveMethod(marker);
                final Class<?> owner = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType type3 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (action.charAt(0) == 'x') {
                    target = lookup.findVirtual(owner, name, type3);
                }
                else if (action.charAt(0) == 'á') {
                    target = lookup.findStatic(owner, name, type3);
                }
                else {
                    target = lookup.findSpecial(owner, name, type3, owner);
                }
            }
            target = MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
            return target;
        }
        catch (Exception e) {
            final StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Field resolveField(long marker) {
        int index = decodeIndex(marker);
        Object entry = resolvedCache[index];
        if (!(entry instanceof String)) return (Field)entry;
        String text = stringCache[index];
        int separatorA = text.indexOf(8);
        Class<?> ownerType = resolveClass(Long.parseLong(text.substring(0, separatorA), 36));
        int separatorB = text.indexOf(8, separatorA + 1);
        String fieldName = text.substring(separatorA + 1, separatorB);
        Class<?> fieldType = resolveClass(Long.parseLong(text.substring(separatorB + 1), 36));
        Field field = null;
        Class<?> scan = ownerType;
        while (true) {
            field = findDeclaredField(scan, fieldName, fieldType);
            if (field != null) {
                resolvedCache[index] = field;
                return field;
            }
            Class[] interfaces = scan.getInterfaces();
            if (interfaces != null) {
                for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                    field = findField(interfaces[interfaceIndex], fieldName, fieldType);
                    if (field != null) {
                        resolvedCache[index] = field;
                        return field;
                    }
                }
            }
            if (scan.getName().equals("java.lang.Object")) break;
            scan = scan.getSuperclass();
            if (scan == null) scan = resolveClass(219169007195561L);
        }
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(ownerType.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(message.toString());
    }

    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String binding, final MethodType type, final Object[] args) {
        try {
            final long marker = (long)args[args.length - 1];
            MethodHandle handle = resolveHandle(lookup, callSite, binding, type, marker);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Method findDeclaredMethod(final Class<?> owner, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameters) {
        Method[] declaredMethods = owner.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != returnType) continue;
            Class<?>[] methodParameters = method.getParameterTypes();
            if (methodParameters.length != parameterCount) continue;
            boolean sameParameters = true;
            for (int index = 0; index < parameterCount; index++) {
                if (methodParameters[index] == parameters[index]) continue;
                sameParameters = false;
                break;
            }
            if (sameParameters) {
                return method;
            }
        }
        return null;
    }

    private static Method findMethod(final Class<?> owner, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameters) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameters);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                method = findMethod(interfaces[index], name, returnType, parameterCount, parameters);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(final Class<?> owner, final String name, final Class<?> type) {
        Field[] declaredFields = owner.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findField(final Class<?> owner, final String name, final Class<?> type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                field = findField(interfaces[index], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T)throwable;
    }

    // Decodes the cached entry in place, keyed by bits taken from the marker
    private static int decodeIndex(long marker) {
        int index = (int)(marker >>> 46);
        if (stringCache[index] != null) return index;
        Object maybeString = resolvedCache[index];
        if (!(maybeString instanceof String)) return index;
        String text = (String)maybeString;
        int shift = 0;
        switch ((int)(marker >>> 42 & 63L)) {
            case 0: shift = 8; break;
            case 1: shift = 58; break;
            case 2: shift = 50; break;
            case 3: shift = 44; break;
            case 4: shift = 13; break;
            case 5: shift = 29; break;
            case 6: shift = 36; break;
            case 7: shift = 5; break;
            case 8: shift = 12; break;
            case 9: shift = 14; break;
            case 10: shift = 39; break;
            case 11: shift = 31; break;
            case 12: shift = 17; break;
            case 13: shift = 21; break;
            case 14: shift = 52; break;
            case 15: shift = 63; break;
            case 16: shift = 24; break;
            case 17: shift = 46; break;
            case 18: shift = 42; break;
            case 19: shift = 23; break;
            case 20: shift = 0; break;
            case 21: shift = 4; break;
            case 22: shift = 30; break;
            case 23: shift = 38; break;
            case 24: shift = 18; break;
            case 25: shift = 59; break;
            case 26: shift = 45; break;
            case 27: shift = 61; break;
            case 28: shift = 3; break;
            case 29: shift = 48; break;
            case 30: shift = 41; break;
            case 31: shift = 25; break;
            case 32: shift = 57; break;
            case 33: shift = 19; break;
            case 34: shift = 37; break;
            case 35: shift = 10; break;
            case 36: shift = 27; break;
            case 37: shift = 6; break;
            case 38: shift = 32; break;
            case 39: shift = 53; break;
            case 40: shift = 16; break;
            case 41: shift = 11; break;
            case 42: shift = 20; break;
            case 43: shift = 7; break;
            case 44: shift = 43; break;
            case 45: shift = 54; break;
            case 46: shift = 26; break;
            case 47: shift = 49; break;
            case 48: shift = 55; break;
            case 49: shift = 15; break;
            case 50: shift = 34; break;
            case 51: shift = 60; break;
            case 52: shift = 33; break;
            case 53: shift = 35; break;
            case 54: shift = 2; break;
            case 55: shift = 28; break;
            case 56: shift = 22; break;
            case 57: shift = 9; break;
            case 58: shift = 40; break;
            case 59: shift = 56; break;
            case 60: shift = 1; break;
            case 61: shift = 62; break;
            case 62: shift = 47; break;
            default: shift = 51; break;
        }
        int keyShift = shift;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int rawKey = (int)(marker >>> 7 * (5 - i) & 127L) - keyShift;
            if (rawKey < 0) rawKey += 128;
            keys[i] = rawKey;
        }
        char[] buffer = text.toCharArray();
        for (int j = 0; j < buffer.length; j++) {
            int key = keys[j % keys.length];
            if (key == 0) break;
            buffer[j] = (char)(buffer[j] ^ key);
        }
        stringCache[index] = new String(buffer);
        return index;
    }

    private static String decodeString0(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static MethodHandle stringBootstrap() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cell = CallSiteLinkage.keep(1, lookup.findStatic(ActionScheduler.class, "", bootstrapCallSiteType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapCallSiteType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString2(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString3(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString4(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString5(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString6(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                cell = CallSiteLinkage.keep(8, lookup.findStatic(ActionScheduler.class, "", invokeSiteType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(8, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType invokeSiteType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static String decodeString7(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString8(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString9(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString10(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString11(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(13, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeString12(int a, long b) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(14, CallSiteLinkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String)((java.lang.invoke.CallSite)cell.get()).getTarget().invokeExact(a, b);
        }
        catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }
}
