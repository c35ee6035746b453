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

public class AutoSprintModule extends EventFilter<MovementState> {

    private static final Object[] constantCache = new Object[5];

    private static final String[] decodedStrings = new String[5];

    static {
        initConstants();
    }

    protected final BooleanSetting sprintToggle;
    private boolean wasPressed;
    private long ticks;
    private MovementState settings;
    private boolean active;
    private final RangeValue delaySetting = RangeValue.create(this, decodeConstant0(7718,340862948151206L), decodeConstant1(7719,340862948151206L), "", 0.0, 100.0, 200.0, 500.0, 1.0, decodeConstant2(7720,340862948151206L));
    private final Timer forwardTimer;
    private final Timer reverseTimer;


    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name, type), type));
            return mutableCallSite;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle methodHandle = AutoSprintModule.resolveHandle(lookup, mutableCallSite, name, type, (Long)arguments[arguments.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
            return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            throw AutoSprintModule.rethrowUnchecked(throwable);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, long encodedMember) {
        // the first character of the call site name selects the kind of member access
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind == '$' || kind == 'm' || kind == (char)209 || kind == (char)204) {
                field = AutoSprintModule.resolveField(encodedMember);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '$') {
                    methodHandle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == 'm') {
                    methodHandle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == (char)209) {
                    methodHandle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            } else {
                method = AutoSprintModule.resolveMethod(encodedMember);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == (char)240) {
                    methodHandle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == 'a') {
                    methodHandle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    methodHandle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            }
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }public AutoSprintModule(MovementState module, String name) {
        super(module, name);
        this.sprintToggle = BooleanSetting.create(this, decodeConstant5(7721,340862948151206L), false, decodeConstant6(7722,340862948151206L));
        this.settings = getSettings();
        this.forwardTimer = new Timer();
        this.reverseTimer = new Timer();
        this.active = false;
        this.addSettings(new ConfigItem[]{this.delaySetting, this.sprintToggle});
    }

    public void resetDelay() {
        this.ticks = (long)this.delaySetting.randomValue();
    }

    @MethodHint
    public void onTick(ObjectWrapper objectWrapper) {
        if (!objectWrapper.getEntity().equals(Settings.getPlayer())) {
            return;
        }
        String threadName = decodeConstant3(7723,340862948151206L);
        if (Config3.getCachedValue() >= 35) {
            threadName = decodeConstant4(7724,340862948151206L);
        }
        if (!Thread.currentThread().getName().equals(threadName)) {
            return;
        }
        TextField2 player = Settings.getPlayer();
        if (!this.shouldRun(player)) {
            return;
        }
        FlagNode flagNode = player.getMovementInput();
        GameSettings glStateHolder = Settings.getOptions();
        ToggleHolder2 toggleHolder = glStateHolder.keySprint();
        this.wasPressed = Config2.isPressed(toggleHolder);
        boolean shouldSprint = false;
        float forward = flagNode.getForward();
        if (CameraSettings.INSTANCE.isEnabled()) {
            forward = 0.0f;
            if (Config2.isPressed(glStateHolder.keyForward())) {
                forward += 1.0f;
            }
            if (Config2.isPressed(glStateHolder.keyBack())) {
                forward -= 1.0f;
            }
        }
        boolean notMovingForward = forward <= 0.0f;
        if (forward > 0.0f) {
            notMovingForward = false;
        }
        if (notMovingForward && player.isOnGround()) {
            BoundingBox boundingBox;
            if (Config3.getCachedValue() >= 15) {
                boundingBox = player.getBoundingBox();
            } else {
                BoundingBox currentBox = player.getBoundingBox();
                boundingBox = currentBox.copy();
            }
            BoundingBox checkBox = boundingBox;
            checkBox = checkBox.expand(-0.2, 0.0, -0.2);
            checkBox = checkBox.offset(player.getVelocityX(), -1.0, player.getVelocityZ());
            // nothing below the shrunk, moved box: about to leave the ground
            if (Settings.getWorld().getCollidingBoxes(player, checkBox).size() == 0) {
                shouldSprint = true;
            }
        }
        boolean delayed = false;
        if (!(shouldSprint || this.forwardTimer.hasElapsed(this.ticks) || this.ticks <= 30L)) {
            shouldSprint = true;
            delayed = true;
        }
        if (!player.isOnGround()) {
            return;
        }
        if (shouldSprint) {
            if (!player.isSprinting()) {
                this.ticks = (long)this.delaySetting.randomValue();
            }
            PacketSender.setPressed(toggleHolder, true);
            this.reverseTimer.reset();
            if (!delayed) {
                this.forwardTimer.reset();
            }
            return;
        }
        if (this.sprintToggle.getValue()) {
            if (this.reverseTimer.hasElapsed(1000L)) return;
            if (!(forward < 0.0f)) return;
            PacketSender.setPressed(toggleHolder, false);
            return;
        }
        if (this.wasPressed) return;
        PacketSender.setPressed(toggleHolder, false);
    }

    @MethodHint
    public void onDisable(FlushOnFire flushOnFire) {
        TextField2 player = Settings.getPlayer();
        if (!this.shouldRun(player)) {
            return;
        }
        PacketSender.setPressed(Settings.getOptions().keySprint(), this.wasPressed);
        this.active = false;
    }

    public boolean shouldRun(TextField2 player) {
        if (Settings.getState().isActive()) {
            return false;
        }
        if (this.sprintToggle.getValue() && !Config2.isPressed(Settings.getOptions().keySprint())) {
            return false;
        }
        if (player.isExcluded()) {
            return false;
        }
        if (this.settings.isLevelCheckEnabled() && player.getLevel() < this.settings.getMinLevel()) {
            return false;
        }
        if (!this.getSettings().isEnabled()) return false;
        return true;
    }

    @MethodHint
    public void onSettingsUpdate(RenderEvent3 renderEvent) {
        this.settings.refresh();
    }

    private static void initConstants() {
        constantCache[0] = "";
        constantCache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
    }

    private static Class resolveClass(long encodedClass) {
        Object object = null;
        int index = AutoSprintModule.decodeIndex(encodedClass);
        Object cached = constantCache[index];
        try {
            if (cached instanceof String) {
                Class loaded = Class.forName(decodedStrings[index]);
                constantCache[index] = loaded;
                return loaded;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)cached;
    }

    private static Method resolveMethod(long encodedMethod) {
        int index = AutoSprintModule.decodeIndex(encodedMethod);
        if (!(constantCache[index] instanceof String)) {
            return (Method)constantCache[index];
        }
        // descriptor: owner, name, parameter types and return type, separated by '\b'
        String descriptor = decodedStrings[index];
        int separator = descriptor.indexOf(8);
        Class owner = AutoSprintModule.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
        int nameEnd = descriptor.indexOf(8, separator + 1);
        String methodName = descriptor.substring(separator + 1, nameEnd);
        int typeCount = -1;
        int position = nameEnd;
        do {
            ++typeCount;
            ++position;
        } while ((position = descriptor.indexOf(8, position)) > -1);
        int parameterCount = typeCount - 1;
        Class[] parameterTypes = new Class[parameterCount];
        Class returnType = null;
        int start = nameEnd + 1;
        for (int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, start);
            returnType = AutoSprintModule.resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterCount) {
                parameterTypes[i] = returnType;
            }
            start = end + 1;
        }
        Class current = owner;
        while (true) {
            Method method;
            if ((method = AutoSprintModule.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes)) != null) {
                constantCache[index] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            if ((current = current.getSuperclass()) != null) continue;
            AutoSprintModule.resolveClass(246462121038786L);
            break;
        }
        current = owner;
        do {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method method;
                    if ((method = AutoSprintModule.findInheritedMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes)) == null) continue;
                    constantCache[index] = method;
                    return method;
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            if ((current = current.getSuperclass()) != null) continue;
            current = AutoSprintModule.resolveClass(246462121038786L);
        } while (true);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < parameterCount; ++i) {
            stringBuffer.append(parameterTypes[i].getName());
            if (i + 1 >= parameterCount) continue;
            stringBuffer.append(", ");
        }
        stringBuffer.append(')');
        throw new RuntimeException(stringBuffer.toString());
    }

    private static Method findInheritedMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method;
        Class[] interfaces;
        if ((method = AutoSprintModule.findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes)) != null) {
            return method;
        }
        if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method inherited;
                if ((inherited = AutoSprintModule.findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null) continue;
                return inherited;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length != parameterCount) continue;
            boolean matches = true;
            for (int i = 0; i < parameterCount; ++i) {
                if (declaredTypes[i] == parameterTypes[i]) {
                    continue;
                }
                matches = false;
                break;
            }
            if (!matches) continue;
            return method;
        }
        return null;
    }

    private static Field resolveField(long encodedField) {
        int index = AutoSprintModule.decodeIndex(encodedField);
        if (!(constantCache[index] instanceof String)) {
            return (Field)constantCache[index];
        }
        // descriptor: owner, name and field type, separated by '\b'
        String descriptor = decodedStrings[index];
        int separator = descriptor.indexOf(8);
        Class owner = AutoSprintModule.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
        int nameEnd = descriptor.indexOf(8, separator + 1);
        String fieldName = descriptor.substring(separator + 1, nameEnd);
        Class fieldType = AutoSprintModule.resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
        Class current = owner;
        do {
            block2: {
                Field field;
                if ((field = AutoSprintModule.findDeclaredField(current, fieldName, fieldType)) != null) {
                    constantCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited;
                        if ((inherited = AutoSprintModule.findInheritedField(interfaces[i], fieldName, fieldType)) == null) continue;
                        constantCache[index] = inherited;
                        return inherited;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break block2;
                if ((current = current.getSuperclass()) == null) {
                    current = AutoSprintModule.resolveClass(246462121038786L);
                }
                continue;
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(stringBuffer.toString());
        } while (true);
    }

    private static Field findInheritedField(Class type, String name, Class fieldType) {
        Field field;
        Class[] interfaces;
        if ((field = AutoSprintModule.findDeclaredField(type, name, fieldType)) != null) {
            return field;
        }
        if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited;
                if ((inherited = AutoSprintModule.findInheritedField(interfaces[i], name, fieldType)) == null) continue;
                return inherited;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    // decodes the cached string for the index held in the top bits, using a key derived from the lower bits
    private static int decodeIndex(long encoded) {
        int index = (int)(encoded >>> 46);
        if (AutoSprintModule.decodedStrings[index] != null) {
            return index;
        }
        if (!(constantCache[index] instanceof String)) {
            return index;
        }
        int shift = switch ((int)(encoded >>> 42 & 0x3FL)) {
            case 0 -> 4;
            case 1 -> 5;
            case 2 -> 62;
            case 3 -> 20;
            case 4 -> 2;
            case 5 -> 13;
            case 6 -> 47;
            case 7 -> 28;
            case 8 -> 9;
            case 9 -> 8;
            case 10 -> 38;
            case 11 -> 60;
            case 12 -> 21;
            case 13 -> 6;
            case 14 -> 43;
            case 15 -> 0;
            case 16 -> 31;
            case 17 -> 10;
            case 18 -> 55;
            case 19 -> 46;
            case 20 -> 25;
            case 21 -> 14;
            case 22 -> 12;
            case 23 -> 23;
            case 24 -> 18;
            case 25 -> 22;
            case 26 -> 53;
            case 27 -> 58;
            case 28 -> 27;
            case 29 -> 61;
            case 30 -> 32;
            case 31 -> 56;
            case 32 -> 63;
            case 33 -> 42;
            case 34 -> 34;
            case 35 -> 16;
            case 36 -> 52;
            case 37 -> 48;
            case 38 -> 3;
            case 39 -> 36;
            case 40 -> 59;
            case 41 -> 11;
            case 42 -> 35;
            case 43 -> 19;
            case 44 -> 49;
            case 45 -> 26;
            case 46 -> 7;
            case 47 -> 24;
            case 48 -> 40;
            case 49 -> 29;
            case 50 -> 41;
            case 51 -> 15;
            case 52 -> 30;
            case 53 -> 37;
            case 54 -> 50;
            case 55 -> 44;
            case 56 -> 54;
            case 57 -> 45;
            case 58 -> 1;
            case 59 -> 39;
            case 60 -> 51;
            case 61 -> 57;
            case 62 -> 17;
            default -> 33;
        };
        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int part = (int)(encoded >>> 7 * (5 - i) & 0x7FL);
            keys[i] = shift <= part ? part - shift : part - shift + 128;
        }
        char[] chars = ((String)constantCache[index]).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            chars[i] = (char)(chars[i] ^ key);
        }
        AutoSprintModule.decodedStrings[index] = new String(chars);
        return index;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeConstant0(int index, long encodedStringConstant) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            String result = (String)target.invokeExact(index, encodedStringConstant);
            return result;
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodType decodeType() {
        Class<?>[] param = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, param);
    }

    private static String decodeConstant1(int index, long encodedStringConstant) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(2, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            String result = (String)target.invokeExact(index, encodedStringConstant);
            return result;
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(AutoSprintModule.class, "", callSiteType());
                linkage = CallSiteLinkage.keep(1, method, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType callSiteType() {
        Class<?>[] param = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, param);
    }

    private static String decodeConstant2(int index, long encodedStringConstant) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            String result = (String)target.invokeExact(index, encodedStringConstant);
            return result;
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeConstant3(int index, long encodedStringConstant) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(4, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            String result = (String)target.invokeExact(index, encodedStringConstant);
            return result;
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeConstant4(int index, long encodedStringConstant) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(5, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            String result = (String)target.invokeExact(index, encodedStringConstant);
            return result;
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeConstant5(int index, long encodedStringConstant) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(6, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            String result = (String)target.invokeExact(index, encodedStringConstant);
            return result;
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeConstant6(int index, long encodedStringConstant) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linkage = CallSiteLinkage.keep(7, callSite, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite)linkage.get()).getTarget();
            String result = (String)target.invokeExact(index, encodedStringConstant);
            return result;
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(AutoSprintModule.class, "", invokeType());
                linkage = CallSiteLinkage.keep(8, method, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeType() {
        Class<?>[] param = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, param);
    }

    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            Object object;
            try {
                object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return object;
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = methodHandle.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(object);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
