package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SkillAutomator extends Module {
    private final BooleanSetting enabledToggle;
    private final BooleanSetting autoToggle;
    private final DecimalValue sizeSlider;
    private final Timer cooldown;
    private final Timer holdTimer;
    private final DecimalValue rateSlider;
    private final BooleanSetting rateToggle;
    private final BooleanSetting rangeToggle;
    private final DecimalValue rangeSlider;
    private final Timer rangeTimer;
    private int savedSlot;
    private boolean pendingReset;
    private boolean wasEnabled;
    private static final String[] classNames;
    private static final Object[] cache;

    private boolean canAct() {
        TargetOverlay2 targetOverlay = AppController.current.getModuleManager().getModule(TargetOverlay2.class);
        if(!targetOverlay.isReady()) {
            return false;
        } else if(!targetOverlay.hasTrackableTargets()) {
            return false;
        } else {
            return true;
        }
    }

    private void selectBestSlot() {
        Node2 hit = Settings.getHitResult();
        if(hit.isEmpty() || this.rangeToggle.getCurrent() && !this.pendingReset) return;
        PlayerInventory inventory = Settings.getPlayer().getInventory();
        int bestSlot = -1;
        float bestScore = 1.0F;
        for(int i = 0; i < 9; i++) {
            ValueHandle handle = inventory.getStack(i);
            if(handle.isEmpty()) continue;
            float score = handle.sample(hit.getBottom(), hit.getLeft(), hit.getTop());
            ClassFilter2 type = handle.getType();
            if(type.isPresent() && type.hasFlag(Constants.keyB))
                if(new FloatNode(type).getFloatBox().equals(GlScalarHolder.create())) score /= 2.0F;
            if(score > bestScore) {
                bestScore = score;
                bestSlot = i;
            }
        }
        if(!this.cooldown.hasElapsed(this.sizeSlider.getValue().longValue()) || bestSlot == -1) return;
        this.holdTimer.reset();
        if(this.savedSlot == -1) this.savedSlot = Settings.getPlayer().getInventory().getSelectedSlot();
        Settings.getPlayer().getInventory().setSelectedSlot(bestSlot);
    }

    private void selectBestSkill() {
        PlayerInventory inventory = Settings.getPlayer().getInventory();
        int bestSlot = -1;
        float bestScore = 1.0F;
        for(int i = 0; i < 9; i++) {
            ValueHandle handle = inventory.getStack(i);
            if(handle.isEmpty() || handle.getType().isEmpty() || !handle.getType().hasFlag(Constants.keyA) && !handle.getType().hasFlag(Constants.keyB)) continue;
            float score = (float)Config2.score(handle);
            if(handle.getType().hasFlag(Constants.keyA)) score = (float)(score + 0.01D);
            if(score > bestScore) {
                bestScore = score;
                bestSlot = i;
            }
        }
        if(!this.cooldown.hasElapsed(this.sizeSlider.getValue().longValue()) || bestSlot == -1) return;
        this.holdTimer.reset();
        if(this.savedSlot == -1) this.savedSlot = Settings.getPlayer().getInventory().getSelectedSlot();
        Settings.getPlayer().getInventory().setSelectedSlot(bestSlot);
    }

    @MethodHint
    public void onUpdate(TickEvent data) {
        if(data.getPlayer().isEmpty() || Settings.getScreen().isOpen()) return;
        if(this.autoToggle.getCurrent() && !data.getPlayer().isPushable()) return;
        Node2 hit = Settings.getHitResult();
        if(hit.isEmpty()) return;
        boolean acted = false;
        boolean active = Config2.isActive();
        if(active && hit.getTarget().isEmpty() && !hit.getType().equals(CachedRef.ofC())) {
            this.selectBestSlot();
            acted = true;
        }

        boolean shouldAct = this.enabledToggle.getCurrent() && (active && hit.getTarget().isValid() || this.canAct());
        if(shouldAct) {
            this.selectBestSkill();
            acted = true;
        }

        if(!acted) this.cooldown.reset();
        if(this.holdTimer.hasElapsed(this.rateSlider.getValue().longValue()) && this.savedSlot != -1) {
            if(this.rateToggle.getCurrent()) {
                Settings.getPlayer().getInventory().setSelectedSlot(this.savedSlot);
            }
            this.savedSlot = -1;
        }

        if(hit.getTarget().isEmpty() || !hit.getType().equals(CachedRef.ofA())) {
            if(this.pendingReset && !active) {
                this.pendingReset = false;
            }
            this.rangeTimer.reset();
        } else if(!this.wasEnabled && active || this.rangeTimer.hasElapsed(this.rangeSlider.getValue().longValue())) {
            this.pendingReset = true;
        }

        this.wasEnabled = active;
    }

    public SkillAutomator() {
        super(Strings.get(7422), 6485058, ModuleCategory.swatchF, Strings.get(7423));
        this.enabledToggle = BooleanSetting.create(this, decodeString0(7424, 349094380923962L), false, decodeString1(7425, 349094380923962L));
        this.sizeSlider = DecimalValue.withStepAndSuffix(this, decodeString2(7426, 349094380923962L), decodeString3(7427, 349094380923962L), decodeString4(7428, 349094380923962L), 0.0D, 0.0D, 500.0D, 50.0D, decodeString5(7429, 349094380923962L));
        this.cooldown = new Timer();
        this.holdTimer = new Timer();
        this.rateToggle = BooleanSetting.create(this, decodeString6(7430, 349094380923962L), false, decodeString7(7431, 349094380923962L));
        this.rateSlider = DecimalValue.withStepAndSuffix(this, decodeString8(7432, 349094380923962L), decodeString9(7433, 349094380923962L), decodeString10(7434, 349094380923962L), 50.0D, 350.0D, 1000.0D, 50.0D, decodeString11(7435, 349094380923962L));
        this.rangeToggle = BooleanSetting.create(this, decodeString12(7436, 349094380923962L), false, decodeString13(7437, 349094380923962L));
        this.rangeSlider = DecimalValue.withStepAndSuffix(this, decodeString14(7438, 349094380923962L), decodeString15(7439, 349094380923962L), decodeString16(7440, 349094380923962L), 50.0D, 550.0D, 1500.0D, 50.0D, decodeString17(7441, 349094380923962L));
        this.rangeTimer = new Timer();
        this.autoToggle = BooleanSetting.create(this, decodeString18(7442, 349094380923962L), false, decodeString19(7443, 349094380923962L));
        this.savedSlot = -1;
        this.rateToggle.addChildren(new ConfigItem[]{this.rateSlider});
        this.rangeToggle.addChildren(new ConfigItem[]{this.rangeSlider});
        this.addSettings(new ConfigItem[]{this.enabledToggle, this.sizeSlider, this.rateToggle, this.rateSlider, this.rangeToggle, this.rangeSlider, this.autoToggle});
    }

    private static MethodHandle bootstrapSite() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if(callSiteCell == null) {
            MethodHandle methodHandle = null;
            try {
                methodHandle = MethodHandles.lookup().findStatic(SkillAutomator.class, "", bootstrapType());
            } catch (ReflectiveOperationException reflectiveOperationException) {
                return (MethodHandle)CallSiteCell.keep(1, methodHandle, CallSiteCell.toLinkageError(reflectiveOperationException)).get();
            } catch (LinkageError linkageError) {
                return (MethodHandle)CallSiteCell.keep(1, methodHandle, linkageError).get();
            }
            callSiteCell = CallSiteCell.keep(1, methodHandle, null);
        }
        return (MethodHandle)callSiteCell.get();
    }

    private static void initCache() {
        cache[0] = "";
        cache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static String decodeString0(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString1(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString2(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(3, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString3(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(4, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString4(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(5);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(5, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString5(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(6);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(6, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString6(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(8);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(8, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString7(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(9);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(9, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString8(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(10);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(10, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString9(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(11);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(11, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString10(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(12);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(12, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString11(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(13);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(13, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString12(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(14);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(14, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString13(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(15);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(15, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString14(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(16);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(16, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString15(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(17);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(17, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString16(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(18);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(18, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString17(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(19);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(19, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString18(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(20);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(20, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    private static String decodeString19(int spread, long callId) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(21);
        if(callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(21, CallSiteCell.link(bootstrapSite(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteCell.get()).getTarget().invokeExact(spread, callId);
        } catch (Throwable throwable) {
            throw CallSiteCell.sneakyThrow(throwable);
        }
    }

    static {
        cache = new Object[5];
        classNames = new String[5];
        initCache();
    }

    private static CallSite makeCallSite(MethodHandles.Lookup lookup, String siteName, MethodType siteType) {
        MutableCallSite callSite = new MutableCallSite(siteType);
        try {
            MethodHandle delegate = MethodHandles.insertArguments(bootstrapCollector().asCollector(Object[].class, siteType.parameterCount()), 0, new Object[]{lookup, callSite, siteName, siteType});
            callSite.setTarget(MethodHandles.explicitCastArguments(delegate, siteType));
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + siteName + " : " + siteType.toString(), exception);
        }
        return callSite;
    }

    private static Method findMethodIn(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] declaredMethods = owner.getDeclaredMethods();
        nextMethod:
        for (Method declaredMethod : declaredMethods) {
            if (!declaredMethod.getName().equals(name)) continue;
            if (declaredMethod.getReturnType() != returnType) continue;
            Class[] actualParameterTypes = declaredMethod.getParameterTypes();
            if (actualParameterTypes.length != parameterCount) continue;
            for (int i = 0; i < parameterCount; i++) {
                if (actualParameterTypes[i] != parameterTypes[i]) continue nextMethod;
            }
            return declaredMethod;
        }
        return null;
    }

    private static Method findMethodWithInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findMethodIn(owner, name, returnType, parameterCount, parameterTypes);
        if(method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if(interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method interfaceMethod = findMethodWithInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if(interfaceMethod != null) {
                    return interfaceMethod;
                }
            }
        }
        return null;
    }

    private static Field findFieldIn(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if(field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldWithInterfaces(Class owner, String name, Class type) {
        Field field = findFieldIn(owner, name, type);
        if(field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if(interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field interfaceField = findFieldWithInterfaces(interfaces[i], name, type);
                if(interfaceField != null) {
                    return interfaceField;
                }
            }
        }
        return null;
    }

    // Decodes the table entry selected by the key in place and returns its index.
    private static int decryptEntry(long entryKey) {
        int index = (int) (entryKey >>> 46);
        if(classNames[index] != null) {
            return index;
        }
        Object encrypted = cache[index];
        if(!(encrypted instanceof String)) {
            return index;
        }
        int shift;
        switch ((int) (entryKey >>> 42 & 0x3fL)) {
            case 0:
                shift = 28;
                break;
            case 1:
                shift = 61;
                break;
            case 2:
                shift = 50;
                break;
            case 3:
                shift = 55;
                break;
            case 4:
                shift = 52;
                break;
            case 5:
                shift = 7;
                break;
            case 6:
                shift = 51;
                break;
            case 7:
                shift = 59;
                break;
            case 8:
                shift = 27;
                break;
            case 9:
                shift = 16;
                break;
            case 10:
                shift = 22;
                break;
            case 11:
                shift = 0;
                break;
            case 12:
                shift = 57;
                break;
            case 13:
                shift = 25;
                break;
            case 14:
                shift = 12;
                break;
            case 15:
                shift = 34;
                break;
            case 16:
                shift = 17;
                break;
            case 17:
                shift = 2;
                break;
            case 18:
                shift = 29;
                break;
            case 19:
                shift = 42;
                break;
            case 20:
                shift = 62;
                break;
            case 21:
                shift = 40;
                break;
            case 22:
                shift = 47;
                break;
            case 23:
                shift = 58;
                break;
            case 24:
                shift = 23;
                break;
            case 25:
                shift = 36;
                break;
            case 26:
                shift = 63;
                break;
            case 27:
                shift = 19;
                break;
            case 28:
                shift = 53;
                break;
            case 29:
                shift = 21;
                break;
            case 30:
                shift = 32;
                break;
            case 31:
                shift = 3;
                break;
            case 32:
                shift = 11;
                break;
            case 33:
                shift = 13;
                break;
            case 34:
                shift = 4;
                break;
            case 35:
                shift = 35;
                break;
            case 36:
                shift = 41;
                break;
            case 37:
                shift = 43;
                break;
            case 38:
                shift = 18;
                break;
            case 39:
                shift = 48;
                break;
            case 40:
                shift = 46;
                break;
            case 41:
                shift = 33;
                break;
            case 42:
                shift = 31;
                break;
            case 43:
                shift = 15;
                break;
            case 44:
                shift = 30;
                break;
            case 45:
                shift = 8;
                break;
            case 46:
                shift = 54;
                break;
            case 47:
                shift = 10;
                break;
            case 48:
                shift = 9;
                break;
            case 49:
                shift = 39;
                break;
            case 50:
                shift = 60;
                break;
            case 51:
                shift = 24;
                break;
            case 52:
                shift = 1;
                break;
            case 53:
                shift = 49;
                break;
            case 54:
                shift = 26;
                break;
            case 55:
                shift = 44;
                break;
            case 56:
                shift = 6;
                break;
            case 57:
                shift = 56;
                break;
            case 58:
                shift = 14;
                break;
            case 59:
                shift = 38;
                break;
            case 60:
                shift = 5;
                break;
            case 61:
                shift = 37;
                break;
            case 62:
                shift = 45;
                break;
            default:
                shift = 20;
                break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int) (entryKey >>> 7 * (5 - i) & 0x7fL) - shift;
            if(key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String) encrypted).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if(key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        classNames[index] = new String(chars);
        return index;
    }

    private static Class resolveClass(long entryKey) {
        int index = decryptEntry(entryKey);
        Object cached = cache[index];
        Class resolved;
        try {
            if(cached instanceof String) {
                resolved = Class.forName(classNames[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        resolved = (Class) cached;
        return resolved;
    }

    // Entries are owner, name and type ids separated by the character 8.
    private static Field resolveField(long entryKey) {
        int index = decryptEntry(entryKey);
        Object cached = cache[index];
        if(cached instanceof String) {
            String entry = classNames[index];
            int separator = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, separator), 36));
            separator++;
            int nameEnd = entry.indexOf(8, separator);
            String name = entry.substring(separator, nameEnd);
            nameEnd++;
            Class type = resolveClass(Long.parseLong(entry.substring(nameEnd), 36));
            Class current = owner;
            while(true) {
                Field field = findFieldIn(current, name, type);
                if(field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if(interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field interfaceField = findFieldWithInterfaces(interfaces[i], name, type);
                        if(interfaceField != null) {
                            cache[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                if(current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if(current == null) {
                    current = resolveClass(271859887562121L);
                }
            }
        }
        return (Field) cached;
    }

    // Entries are owner, name, parameter type ids and the return type id separated by the character 8.
    private static Method resolveMethod(long entryKey) {
        int index = decryptEntry(entryKey);
        Object cached = cache[index];
        if(cached instanceof String) {
            String entry = classNames[index];
            int separator = entry.indexOf(8);
            Class owner = resolveClass(Long.parseLong(entry.substring(0, separator), 36));
            separator++;
            int nameEnd = entry.indexOf(8, separator);
            String name = entry.substring(separator, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while((position = entry.indexOf(8, position)) > -1);
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = entry.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(entry.substring(start, end), 36));
                if(i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while(true) {
                Method method = findMethodIn(current, name, returnType, parameterCount, parameterTypes);
                if(method != null) {
                    cache[index] = method;
                    return method;
                }
                if(current.getName().equals("java.lang.Object")) {
                    break;
                }
                if((current = current.getSuperclass()) == null) {
                    resolveClass(271859887562121L);
                    break;
                }
            }
            Class searched = owner;
            while(true) {
                Class[] interfaces;
                if((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodWithInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if(method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if(searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(271859887562121L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while(i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if(++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    // The first character of the site name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String siteName, MethodType siteType, long entryKey) {
        char kind = siteName.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if(kind != 'q' && kind != '\u00e1' && kind != 'z' && kind != 'R') {
                method = resolveMethod(entryKey);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(kind == '\u00d3') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if(kind == 'Z') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(entryKey);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if(kind == 'q') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if(kind == '\u00e1') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if(kind == 'z') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, siteType.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            builder.append(exception.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String siteName, MethodType siteType, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, callSite, siteName, siteType, ((Long) arguments[arguments.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, siteType));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            throw sneakyRethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodType bootstrapType() {
        Class[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType collectorType() {
        Class[] parameterTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodHandle bootstrapCollector() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(7);
        if(callSiteCell == null) {
            MethodHandle methodHandle = null;
            try {
                methodHandle = MethodHandles.lookup().findStatic(SkillAutomator.class, "", collectorType());
            } catch (ReflectiveOperationException reflectiveOperationException) {
                return (MethodHandle)CallSiteCell.keep(7, methodHandle, CallSiteCell.toLinkageError(reflectiveOperationException)).get();
            } catch (LinkageError linkageError) {
                return (MethodHandle)CallSiteCell.keep(7, methodHandle, linkageError).get();
            }
            callSiteCell = CallSiteCell.keep(7, methodHandle, null);
        }
        return (MethodHandle)callSiteCell.get();
    }

    private static MethodType decodeStringType() {
        Class[] parameterTypes = { int.class, long.class };
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteCell(value, error));
            return (CallSiteCell)cells.get(id);
        }

        Object get() {
            if(this.error != null) throw this.error;
            return this.value;
        }

        static Object link(MethodHandle bootstrap, Object... callerArg) {
            try {
                Object linked = bootstrap.invokeWithArguments(callerArg);
                if(!(linked instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite)linked).getTarget().type().equals(callerArg[2])) throw new WrongMethodTypeException();
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... callerArg) {
            try {
                if(bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if(bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)callerArg[2]).invoke(bootstrap.invokeWithArguments(callerArg));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            if(reflectiveOperationException.getCause() instanceof LinkageError) return (LinkageError)reflectiveOperationException.getCause();


            LinkageError LinkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());


            if(reflectiveOperationException instanceof IllegalAccessException) LinkageError = new IllegalAccessError(reflectiveOperationException.getMessage());


            if(reflectiveOperationException instanceof NoSuchMethodException) LinkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());


            if(reflectiveOperationException instanceof NoSuchFieldException) LinkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            LinkageError.initCause((reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause()));
            return LinkageError;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T)throwable;
        }

        static {
            cells = new AtomicReferenceArray<>(22);
        }
    }

}
