package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings("unchecked")
public class AutoArmor extends Module implements Toggleable {

    private final BooleanSetting autoEquipSetting;
    private final BooleanSetting dropOldSetting;
    private final BooleanSetting preferEnchantedSetting;
    private final BooleanSetting requireInventorySetting;
    private final BooleanSetting waitForIdleSetting;
    private final RuleGroup settings;

    private final ChoiceGroup stateMachine;
    private final OptionItem idleState;
    private final OptionItem equippingState;
    private boolean needsRefresh;

    private final Queue<Integer> queuedSlots = new ArrayDeque<>();
    private final Timer swapTimer = new Timer();
    private final RangeValue delaySetting = RangeValue.create(this, decodeString0(3941, 334657645198122L), decodeString1(3942, 334657645198122L), "", 1.0, 100.0, 120.0, 200.0, 1.0);

    private ValueHandle[] bestArmor;
    private ValueHandle bestHelmet;
    private ValueHandle bestChestplate;
    private ValueHandle bestLeggings;
    private ValueHandle bestBoots;

    public AutoArmor() {
        super(Strings.get(3939), -13181746, ModuleCategory.swatchK, Strings.get(3940));

        autoEquipSetting = BooleanSetting.create(this, decodeString6(3943, 334657645198122L), true, decodeString7(3944, 334657645198122L));
        dropOldSetting = BooleanSetting.create(this, decodeString8(3945, 334657645198122L), true, decodeString9(3946, 334657645198122L));
        preferEnchantedSetting = BooleanSetting.create(this, decodeString10(3947, 334657645198122L), true, decodeString11(3948, 334657645198122L));
        requireInventorySetting = BooleanSetting.create(this, decodeString12(3949, 334657645198122L), true, decodeString13(3950, 334657645198122L));
        waitForIdleSetting = BooleanSetting.create(this, decodeString14(3951, 334657645198122L), true, decodeString15(3952, 334657645198122L));
        settings = RuleGroup.createWithRules(this, decodeString16(3953, 334657645198122L), decodeString17(3954, 334657645198122L), RuleGroup.RED, Collections.emptyList());
        idleState = new OptionItem(decodeString18(3955, 334657645198122L));
        equippingState = new OptionItem(decodeString19(3956, 334657645198122L));

        stateMachine = ChoiceGroup.create(this, decodeString20(3957, 334657645198122L), idleState, idleState, equippingState);
        stateMachine.addDependency(requireInventorySetting, waitForIdleSetting);
        stateMachine.addDependency(requireInventorySetting, idleState);
        stateMachine.addDependency(waitForIdleSetting, equippingState);

        addSettings(stateMachine, delaySetting, requireInventorySetting, waitForIdleSetting, autoEquipSetting, dropOldSetting, preferEnchantedSetting, settings);
    }

    @Override
    public void writeConfig(JsonObject json) {
        super.writeConfig(json);
        if (json.get(decodeString2(3967, 334657645198122L)) != null) {
            JsonArray entries = json.get(decodeString3(3968, 334657645198122L)).getAsJsonArray();
            JsonObject patched = new JsonObject();
            patched.addProperty(decodeString4(3969, 334657645198122L), settings.getLevel());
            patched.add(decodeString5(3970, 334657645198122L), entries);
            settings.fromJson(patched);
        }
    }

    public void clearBindings() {
        settings.createRule(decodeString21(3958, 334657645198122L), -1);
        settings.createRule(decodeString22(3959, 334657645198122L), -1);
        settings.createRule(decodeString23(3960, 334657645198122L), -1);
        settings.createRule(decodeString24(3961, 334657645198122L), -1);
        settings.createRule(decodeString25(3962, 334657645198122L), -1);
        settings.createRule(decodeString26(3963, 334657645198122L), -1);
        settings.createRule(decodeString27(3964, 334657645198122L), -1);
        settings.createRule(decodeString28(3965, 334657645198122L), -1);
        settings.createRule(decodeString29(3966, 334657645198122L), -1);
    }

    @Override
    public void onDisable() {
        queuedSlots.clear();
        needsRefresh = false;
    }

    public RuleGroup getRuleGroup() {
        return settings;
    }

    private void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    /** Presses the inventory key so that the inventory opens. */
    private void refreshToggle() {
        ToggleHolder2 key = Settings.getOptions().getToggle();
        if (Config3.getCachedValue() >= 35) {
            PacketSender.sendToggle(key);
        } else {
            PacketSender.sendToggle(key, true);
            PacketSender.sendToggle(key, false, false);
        }
    }

    @Override
    public boolean isIdle() {
        return stateMachine.getSelected() == idleState;
    }

    @Override
    public boolean isActive() {
        if (!isEnabled()) {
            return false;
        }
        if (!needsRefresh) {
            return false;
        }
        return requireInventorySetting.getValue() || Settings.getScreen().isOpen();
    }

    @MethodHint
    public void onTick(TickEvent tick) {
        if (AppController.current.getModuleManager().isBlocked(AutoArmor.class)
                || ModuleManager2.instance.isEnabled()) {
            needsRefresh = false;
            return;
        }

        TextField2 player = tick.getPlayer();

        if (!needsRefresh) {
            if (!equipBestArmor()) {
                return;
            }
            if (needsRefresh) {
                return;
            }
            if (stateMachine.getSelected() != idleState) {
                return;
            }
            setNeedsRefresh(false);

            if (!requireInventorySetting.getValue()) {
                return;
            }
            closeScreen(player);
            return;
        }

        if (stateMachine.getSelected() == equippingState && waitForIdleSetting.getValue()
                && (!Settings.getScreen().isInstance(Constants.INVENTORY_SCREEN) || player.getMovementInput().isStill())) {
            return;
        }

        if (needsRefresh && requireInventorySetting.getValue() && !Settings.getScreen().isInstance(Constants.INVENTORY_SCREEN)) {
            refreshToggle();
            return;
        }

        if (!queuedSlots.isEmpty()) {
            if (!swapTimer.hasElapsed((long) delaySetting.randomValue())) {
                return;
            }
            swapTimer.reset();

            int slot = queuedSlots.poll();
            Settings.getController().clickSlot(player.getInventory().getWindowId(), slot, 0, 0, player);
            return;
        }

        if (stateMachine.getSelected() == idleState) {
            setNeedsRefresh(false);

            if (requireInventorySetting.getValue()) {
                closeScreen(player);
            }
        } else {
            needsRefresh = false;
        }

        if (!player.getMovementInput().isStill() || !Settings.getScreen().isInstance(Constants.INVENTORY_SCREEN)) {
            return;
        }
        if (stateMachine.getSelected() != idleState) {
            return;
        }
        setNeedsRefresh(false);
    }

    private boolean equipBestArmor() {
        TextField2 player = Settings.getPlayer();

        if (!Settings.getScreen().isInstance(Constants.INVENTORY_SCREEN)
                && requireInventorySetting.getValue() && stateMachine.getSelected() == idleState) {
            SlotList connection = Settings.getConnection().getHandler();
            if (Config3.getCachedValue() >= 35) {
                PacketSender.send(connection);
            } else {
                PacketSender.send(connection, true);
                PacketSender.send(connection, false, false);
            }
            return false;
        }

        if (player.getInventory().isBusy()) {
            return false;
        }

        List<ScoreAccessor> playerItems = player.getInventory().getSlots();
        playerItems.sort(Comparator.comparingInt(this::armorSlotOf));
        bestArmor = findBestArmor();
        bestHelmet = findBest(playerItems, Constants.HELMET, Comparator.comparingDouble(Config2::armorScore));
        bestChestplate = findBest(playerItems, Constants.CHESTPLATE, Comparator.comparingDouble(Config2::chestplateScore));
        bestLeggings = findBest(playerItems, Constants.LEGGINGS, Comparator.comparingDouble(Config2::leggingsScore));
        bestBoots = findBest(playerItems, Constants.BOOTS, Comparator.comparingDouble(Config2::armorScore));
        Map<Integer, SortedIntList> worstSlots = new HashMap<>();

        for (ScoreAccessor playerItemStack : player.getInventory().getSlots()) {
            try {
                if (!playerItemStack.hasStack() || playerItemStack.getStack().isEmpty()) {
                    continue;
                }

                boolean isInHand = false;
                for (Object o : player.getInventory().getArmor()) {
                    if (o != null && o.equals(playerItemStack.getStack())) {
                        isInHand = true;
                        break;
                    }
                }
                if (isInHand) {
                    continue;
                }

                if (isBestArmor(playerItemStack.getStack())) {
                    queueSlot(playerItemStack.getSlotIndex());
                }
            } catch (Exception e) {
                AppController.reportError(e);
            }
        }

        try {
            for (Map.Entry<Integer, SortedIntList> integerPriorityListEntry : worstSlots.entrySet()) {
                SortedIntList priorityList = integerPriorityListEntry.getValue();
                priorityList.sortValues();
                List<Integer> slotIds = priorityList.getValues();

                if (slotIds.size() > 0) {
                    int limit = SortedIntList.limitOf(priorityList);
                    for (int i = limit; i < slotIds.size(); ++i) {
                        if (i > 0) {
                            queueSlot(slotIds.get(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppController.reportError(e);
        }

        return true;
    }

    private boolean isBestArmor(ValueHandle stack) {
        ClassFilter2 se = stack.getItem();

        if (se.isOf(Constants.ARMOR)) {
            Hotbar clothItem = new Hotbar(se);
            if (bestArmor[clothItem.getArmorSlot()] != null && !bestArmor[clothItem.getArmorSlot()].equals(stack)) {
                return true;
            }
        }

        boolean replaceable = false;

        if (autoEquipSetting.getValue()) {
            if (se.isOf(Constants.LEGGINGS) && !bestLeggings.equals(stack)) {
                replaceable = true;
            } else if (se.isOf(Constants.CHESTPLATE) && !bestChestplate.equals(stack)) {
                replaceable = true;
            } else if (se.isOf(Constants.HELMET) && !bestHelmet.equals(stack)) {
                replaceable = true;
            } else if (se.isOf(Constants.BOOTS) && !bestBoots.equals(stack)) {
                replaceable = true;
            }
        }

        if (settings.matchesFlag(stack, true) || replaceable) {
            return true;
        }

        if (preferEnchantedSetting.getValue() && se.isOf(Constants.TOOL) && !se.isOf(Constants.SWORD)) {
            return true;
        }

        if (!dropOldSetting.getValue() || !se.isOf(Constants.POTION)) {
            return false;
        }

        return hasUsefulEnchant(stack);
    }

    private ValueHandle[] findBestArmor() {
        ValueHandle[] bestArmor = new ValueHandle[4];
        List<ValueHandle> armor = new ArrayList<>();

        for (ScoreAccessor slot : Settings.getPlayer().getInventory().getSlots()) {
            if (!slot.hasStack()) {
                continue;
            }

            if (slot.getStack().getItem().isOf(Constants.ARMOR)) {
                armor.add(slot.getStack());
            }
        }

        for (ValueHandle stack : armor) {
            Hotbar item = new Hotbar(stack.getItem());
            ValueHandle currentBest = bestArmor[item.getArmorSlot()];

            if (currentBest == null || itemScore(stack) > itemScore(currentBest)) {
                bestArmor[item.getArmorSlot()] = stack;
            }
        }

        return bestArmor;
    }

    private int armorSlotOf(ScoreAccessor slot) {
        int index = slot.getSlotIndex();

        if (index >= 36 && index <= 44) {
            return 0;
        } else if (index >= 9 && index <= 17) {
            return 1;
        } else if (index >= 18 && index <= 26) {
            return 2;
        }

        return 3;
    }

    private ValueHandle findBest(List<ScoreAccessor> slots, Class<?> itemType, Comparator<ValueHandle> comparator) {
        List<ValueHandle> itemList = new ArrayList<>();
        for (ScoreAccessor slot : slots) {
            if (!slot.hasStack()) {
                continue;
            }
            ValueHandle stack = slot.getStack();
            if (stack.isEmpty()) {
                continue;
            }

            if (stack.getItem().isOf(itemType)) {
                itemList.add(stack);
            }
        }

        Collections.reverse(itemList);
        itemList.sort(comparator);
        Collections.reverse(itemList);
        if (itemList.isEmpty()) {
            return null;
        }
        return itemList.get(0);
    }

    private void queueSlot(int slot) {
        if (queuedSlots.contains(slot)) {
            return;
        }

        queuedSlots.add(slot);
        queuedSlots.add(-999);

        needsRefresh = true;
    }

    private static double itemScore(ValueHandle stack) {
        int score = 0;

        if (stack.isEmpty()) {
            return score;
        }

        if (stack.getItem().exists() && stack.getItem().isOf(Constants.ARMOR)) {
            score = new Hotbar(stack.getItem()).getProtection();
        }

        return score + ServiceCalls.protectionScore(new ValueHandle[]{stack}, EnchantmentRegistry.forPlayer(Settings.getPlayer()));
    }

    private boolean hasUsefulEnchant(ValueHandle stack) {
        if (!stack.getItem().isOf(Constants.POTION)) {
            return false;
        }

        for (GlDepthHolder enchantment : new NodeList(stack.getItem()).getEffects(stack)) {
            NodeRef enchantID = NodeRef.getAt(enchantment.getEffectId());

            if (enchantID.isBeneficial()) {
                return true;
            }
        }

        return false;
    }

    private void closeScreen(TextField2 player) {
        if (Settings.getScreen().isInstance(Constants.INVENTORY_SCREEN)) {
            player.closeScreen();
        }
    }

    public static double totalScore(ValueHandle itemStack) {
        return itemScore(itemStack)
                + ServiceCalls.enchantmentBonus(32, itemStack)
                + ServiceCalls.enchantmentBonus(16, itemStack)
                + ServiceCalls.enchantmentBonus(19, itemStack)
                + ServiceCalls.enchantmentBonus(20, itemStack)
                + ServiceCalls.enchantmentBonus(48, itemStack)
                + ServiceCalls.enchantmentBonus(34, itemStack);
    }

    private static final String[] nameCache;

    private static final Object[] linkCache = new Object[5];

    private static void initLinkCache() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    static {
        nameCache = new String[5];
        initLinkCache();
    }

    // Decrypts the cached name at the index encoded in the key and returns that index
    private static int decodeIndex(long var) {
        int idx = (int)(var >>> 46);
        if (nameCache[idx] != null) return idx;
        Object o = linkCache[idx];
        if (!(o instanceof String)) return idx;
        int key = 0;
        int mixer = switch ((int)(var >>> 42 & 0x3fL)) {
            case 0 -> 54;
            case 1 -> 63;
            case 2 -> 21;
            case 3 -> 60;
            case 4 -> 53;
            case 5 -> 31;
            case 6 -> 61;
            case 7 -> 28;
            case 8 -> 49;
            case 9 -> 52;
            case 10 -> 62;
            case 11 -> 14;
            case 12 -> 13;
            case 13 -> 24;
            case 14 -> 50;
            case 15 -> 10;
            case 16 -> 12;
            case 17 -> 45;
            case 18 -> 32;
            case 19 -> 5;
            case 20 -> 46;
            case 21 -> 59;
            case 22 -> 0;
            case 23 -> 33;
            case 24 -> 47;
            case 25 -> 35;
            case 26 -> 55;
            case 27 -> 51;
            case 28 -> 44;
            case 29 -> 9;
            case 30 -> 4;
            case 31 -> 17;
            case 32 -> 22;
            case 33 -> 8;
            case 34 -> 16;
            case 35 -> 38;
            case 36 -> 7;
            case 37 -> 20;
            case 38 -> 42;
            case 39 -> 1;
            case 40 -> 29;
            case 41 -> 41;
            case 42 -> 19;
            case 43 -> 2;
            case 44 -> 6;
            case 45 -> 48;
            case 46 -> 43;
            case 47 -> 18;
            case 48 -> 27;
            case 49 -> 58;
            case 50 -> 34;
            case 51 -> 57;
            case 52 -> 3;
            case 53 -> 23;
            case 54 -> 37;
            case 55 -> 40;
            case 56 -> 11;
            case 57 -> 30;
            case 58 -> 56;
            case 59 -> 39;
            case 60 -> 36;
            case 61 -> 15;
            case 62 -> 25;
            default -> 26;
        };
        int ofs = mixer;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int)(var >>> 7 * (5 - i) & 0x7fL);
            int decoded = (part - ofs);
            if (decoded < 0) decoded += 128;
            keys[i] = decoded;
        }
        char[] chars = ((String)o).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key2 = keys[i % keys.length];
            if (key2 == 0) break;
            chars[i] = (char)(chars[i] ^ key2);
        }
        nameCache[idx] = new String(chars);
        return idx;
    }

    private static Class resolveClass(long var) {
        int idx = decodeIndex(var);
        Object o = linkCache[idx];
        try {
            if (o instanceof String) {
                Class cls = Class.forName(nameCache[idx]);
                linkCache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)o;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, cs, name, type), type));
            return cs;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(name);
            sb.append(" : ");
            sb.append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
    }

    private static Exception wrapException(Exception e) {
        return e;
    }

    private static MethodHandle bootstrapResolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String kind, MethodType type, long var) {
        char tc = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (tc != 's' && tc != '\u00f9' && tc != '\u00c8' && tc != '\u00db') {
                method = resolveMethod(var);
                Class cls = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tc == 'L') {
                    handle = caller.findVirtual(cls, name, mt);
                } else if (tc == '\u00e5') {
                    handle = caller.findStatic(cls, name, mt);
                } else {
                    handle = caller.findSpecial(cls, name, mt, cls);
                }
            } else {
                field = resolveField(var);
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class ft = field.getType();
                if (tc == 's') {
                    handle = caller.findGetter(cls, name, ft);
                } else if (tc == '\u00f9') {
                    handle = caller.findSetter(cls, name, ft);
                } else if (tc == '\u00c8') {
                    handle = caller.findStaticGetter(cls, name, ft);
                } else {
                    handle = caller.findStaticSetter(cls, name, ft);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] args) {
        try {
            long linkage = (Long)args[args.length - 1];
            MethodHandle handle = bootstrapResolveHandle(caller, cs, name, type, linkage);
            cs.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    private static Field findFieldDeep(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field f2 = findFieldDeep(interfaces[i], name, type);
                if (f2 != null) return f2;
            }
        }
        return null;
    }

    private static Field resolveField(long var) {
        int idx = decodeIndex(var);
        Object o = linkCache[idx];
        if (o instanceof String) {
            String s = nameCache[idx];
            int i1 = 0;
            int i2, i3;
            i1 = s.indexOf('\b', i2 = i1);
            Class owner = resolveClass(Long.parseLong(s.substring(i2, i1), 36));
            i1 = s.indexOf('\b', i3 = i1 + 1);
            String name = s.substring(i3, i1);
            i3 = i1 + 1;
            Class type = resolveClass(Long.parseLong(s.substring(i3), 36));
            Class cls = owner;
            while (true) {
                Field f1 = findDeclaredField(cls, name, type);
                if (f1 != null) {
                    linkCache[idx] = f1;
                    return f1;
                }
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field f2 = findFieldDeep(interfaces[i], name, type);
                        if (f2 != null) {
                            linkCache[idx] = f2;
                            return f2;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) cls = resolveClass(222585793674923L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(type.getName());
            sb.append(' ');
            sb.append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field)o;
    }

    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int ac, Class[] argTypes) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] pt = m.getParameterTypes();
                if (pt.length != ac) continue;
                boolean matches = true;
                for (int i = 0; i < ac; i++) {
                    if (pt[i] != argTypes[i]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) return m;
            }
        }
        return null;
    }

    private static Method findMethodDeep(Class cls, String name, Class returnType, int ac, Class[] argTypes) {
        Method m = findDeclaredMethod(cls, name, returnType, ac, argTypes);
        if (m != null) return m;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method m2 = findMethodDeep(interfaces[i], name, returnType, ac, argTypes);
                if (m2 != null) return m2;
            }
        }
        return null;
    }

    private static Method resolveMethod(long var) {
        int idx = decodeIndex(var);
        Object o = linkCache[idx];
        if (o instanceof String) {
            String s = nameCache[idx];
            int i1 = 0;
            int i2, i3;
            i1 = s.indexOf('\b', i2 = i1);
            Class owner = resolveClass(Long.parseLong(s.substring(i2, i1), 36));
            i1 = s.indexOf('\b', i3 = i1 + 1);
            String name = s.substring(i3, i1);
            i3 = i1;
            int argcount = -1;
            do { argcount++; i3++; } while ((i3 = s.indexOf('\b', i3)) > -1);
            int ac = argcount - 1;
            Class[] argTypes = new Class[ac];
            Class returnType = null;
            i3 = i1 + 1;
            for (int i = 0; i < argcount; i++) {
                i1 = s.indexOf('\b', i3);
                Class cls = resolveClass(Long.parseLong(s.substring(i3, i1), 36));
                if (i < ac) argTypes[i] = cls;
                else returnType = cls;
                i3 = i1 + 1;
            }
            Class cls = owner;
            while (true) {
                Method m1 = findDeclaredMethod(cls, name, returnType, ac, argTypes);
                if (m1 != null) {
                    linkCache[idx] = m1;
                    return m1;
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) {
                    resolveClass(222585793674923L);
                    break;
                }
            }
            cls = owner;
            Class[] interfaces;
            while (true) {
                if ((interfaces = cls.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m2 = findMethodDeep(interfaces[i], name, returnType, ac, argTypes);
                        if (m2 != null) {
                            linkCache[idx] = m2;
                            return m2;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) break;
                cls = cls.getSuperclass();
                if (cls == null) cls = resolveClass(222585793674923L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(owner.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(name);
            sb.append('(');
            int i = 0;
            while (i < ac) {
                sb.append(argTypes[i].getName());
                if (++i < ac) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String decodeString0(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(0);
        if (cl == null) {
            try {
                cl = CallLinker.store(0, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(0, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinker cl = CallLinker.cells.get(1);
        if (cl == null) {
            try {
                cl = CallLinker.store(1, MethodHandles.lookup().findStatic(AutoArmor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                cl = CallLinker.store(1, null, CallLinker.toLinkageError(roe));
            } catch (LinkageError le) {
                cl = CallLinker.store(1, null, le);
            }
        }
        return (MethodHandle)cl.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] ptypes;
        (ptypes = new Class[3])[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType stringSiteType() {
        Class<?>[] ptypes;
        (ptypes = new Class[2])[0] = int.class;
        ptypes[1] = long.class;
        return MethodType.methodType(String.class, ptypes);
    }

    private static String decodeString1(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(2);
        if (cl == null) {
            try {
                cl = CallLinker.store(2, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(2, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString2(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(3);
        if (cl == null) {
            try {
                cl = CallLinker.store(3, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(3, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString3(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(4);
        if (cl == null) {
            try {
                cl = CallLinker.store(4, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(4, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString4(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(5);
        if (cl == null) {
            try {
                cl = CallLinker.store(5, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(5, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString5(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(6);
        if (cl == null) {
            try {
                cl = CallLinker.store(6, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(6, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallLinker cl = CallLinker.cells.get(7);
        if (cl == null) {
            try {
                cl = CallLinker.store(7, MethodHandles.lookup().findStatic(AutoArmor.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException roe) {
                cl = CallLinker.store(7, null, CallLinker.toLinkageError(roe));
            } catch (LinkageError le) {
                cl = CallLinker.store(7, null, le);
            }
        }
        return (MethodHandle)cl.get();
    }

    private static MethodType invokeSiteType() {
        Class<?>[] ptypes;
        (ptypes = new Class[5])[0] = MethodHandles.Lookup.class;
        ptypes[1] = MutableCallSite.class;
        ptypes[2] = String.class;
        ptypes[3] = MethodType.class;
        ptypes[4] = Object[].class;
        return MethodType.methodType(Object.class, ptypes);
    }

    private static String decodeString6(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(8);
        if (cl == null) {
            try {
                cl = CallLinker.store(8, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(8, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString7(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(9);
        if (cl == null) {
            try {
                cl = CallLinker.store(9, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(9, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString8(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(10);
        if (cl == null) {
            try {
                cl = CallLinker.store(10, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(10, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString9(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(11);
        if (cl == null) {
            try {
                cl = CallLinker.store(11, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(11, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString10(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(12);
        if (cl == null) {
            try {
                cl = CallLinker.store(12, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(12, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString11(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(13);
        if (cl == null) {
            try {
                cl = CallLinker.store(13, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(13, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString12(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(14);
        if (cl == null) {
            try {
                cl = CallLinker.store(14, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(14, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString13(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(15);
        if (cl == null) {
            try {
                cl = CallLinker.store(15, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(15, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString14(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(16);
        if (cl == null) {
            try {
                cl = CallLinker.store(16, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(16, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString15(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(17);
        if (cl == null) {
            try {
                cl = CallLinker.store(17, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(17, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString16(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(18);
        if (cl == null) {
            try {
                cl = CallLinker.store(18, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(18, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString17(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(19);
        if (cl == null) {
            try {
                cl = CallLinker.store(19, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(19, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString18(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(20);
        if (cl == null) {
            try {
                cl = CallLinker.store(20, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(20, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString19(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(21);
        if (cl == null) {
            try {
                cl = CallLinker.store(21, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(21, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString20(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(22);
        if (cl == null) {
            try {
                cl = CallLinker.store(22, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(22, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString21(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(23);
        if (cl == null) {
            try {
                cl = CallLinker.store(23, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(23, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString22(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(24);
        if (cl == null) {
            try {
                cl = CallLinker.store(24, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(24, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString23(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(25);
        if (cl == null) {
            try {
                cl = CallLinker.store(25, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(25, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString24(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(26);
        if (cl == null) {
            try {
                cl = CallLinker.store(26, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(26, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString25(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(27);
        if (cl == null) {
            try {
                cl = CallLinker.store(27, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(27, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString26(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(28);
        if (cl == null) {
            try {
                cl = CallLinker.store(28, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(28, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString27(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(29);
        if (cl == null) {
            try {
                cl = CallLinker.store(29, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(29, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString28(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(30);
        if (cl == null) {
            try {
                cl = CallLinker.store(30, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(30, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static String decodeString29(int index, long seedPart) {
        CallLinker cl = CallLinker.cells.get(31);
        if (cl == null) {
            try {
                cl = CallLinker.store(31, CallLinker.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError le) {
                cl = CallLinker.store(31, null, le);
            }
        }
        try {
            return (String)((CallSite)cl.get()).getTarget().invokeExact(index, seedPart);
        } catch (Throwable t) {
            throw CallLinker.rethrowUnchecked(t);
        }
    }

    private static final class CallLinker {
        static final AtomicReferenceArray<CallLinker> cells = new AtomicReferenceArray<>(32);

        final Object value;

        final LinkageError error;

        CallLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinker store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)created).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return created;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                ex = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                ex = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                ex = new NoSuchFieldError(e.getMessage());
            ex.initCause((e.getCause() == null) ? e : e.getCause());
            return ex;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T)t;
        }
    }
}
