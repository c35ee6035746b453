package app.linkage;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.ArrayList;

import org.lwjgl.opengl.GL11;

public class EntityHighlighter extends Module {

    private final BooleanSetting enabled;
    private final HsbColorSetting redColor;
    private final BooleanSetting throughWalls;
    private final HsbColorSetting yellowColor;
    private final BooleanSetting highlightEnabled = BooleanSetting.create(this, decodeString0(8755, 343588936399176L),
            false, decodeString1(8756, 343588936399176L));

    private ViewFloats trackedEntity;
    private int renderPass;
    private boolean rendering;

    // resolved classes, methods and fields per cell
    private static final Object[] linkCache = new Object[5];
    // decoded reference descriptors per cell
    private static final String[] linkNames = new String[5];

    static {
        initTables();
    }

    /**
     * Resolves the packed reference of a call site into a field or method handle.
     * The first character of the tag selects the kind of access.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller,
                                              MutableCallSite site, String accessTag, MethodType descriptor, long secured) {
        char access = accessTag.charAt(0);
        java.lang.reflect.Field reference = null;
        java.lang.reflect.Method methodReference = null;
        try {
            MethodHandle bound;
            if (access == 'u' || access == 'ü' || access == 'É' || access == 'E') {
                reference = resolveField(secured);
                Class<?> anchor = reference.getDeclaringClass();
                String fieldName = reference.getName();
                Class<?> fieldType = reference.getType();
                if (access == 'u') {
                    bound = caller.findGetter(anchor, fieldName, fieldType);
                } else if (access == 'ü') {
                    bound = caller.findSetter(anchor, fieldName, fieldType);
                } else if (access == 'É') {
                    bound = caller.findStaticGetter(anchor, fieldName, fieldType);
                } else {
                    bound = caller.findStaticSetter(anchor, fieldName, fieldType);
                }
            } else {
                methodReference = resolveMethod(secured);
                Class<?> anchor = methodReference.getDeclaringClass();
                String methodName = methodReference.getName();
                MethodType methodType = MethodType.methodType(methodReference.getReturnType(),
                        methodReference.getParameterTypes());
                if (access == 'R') {
                    bound = caller.findVirtual(anchor, methodName, methodType);
                } else if (access == 'D') {
                    bound = caller.findStatic(anchor, methodName, methodType);
                } else {
                    bound = caller.findSpecial(anchor, methodName, methodType, anchor);
                }
            }
            return MethodHandles.dropArguments(bound, descriptor.parameterCount() - 1, long.class);
        } catch (final Exception fault) {
            StringBuilder builder = new StringBuilder();
            builder.append(fault.getClass().getName()).append(" : ");
            builder.append(reference != null ? reference.toString() : methodReference != null
                    ? methodReference.toString()
                    : " null ");
            builder.append(" : ").append(fault.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    @MethodHint
    public void onEntityRender(EntityRenderEvent event) {
        if (!rendering) {
            return;
        }
        if (event.getConfig().isBypassed()) {
            return;
        }
        Entity2 source = event.getSource();
        Entity2 entity = event.getEntity();
        if (entity.equals(source)) {
            return;
        }
        event.setCanceled(true);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String accessTag, MethodType descriptor) {
        MutableCallSite site = new MutableCallSite(descriptor);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
                    .asCollector(Object[].class, descriptor.parameterCount()), 0, caller, site, accessTag,
                    descriptor), descriptor));
            return site;
        } catch (final Exception fault) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(accessTag)
                    .append(" : ").append(descriptor.toString()).toString(), fault);
        }
    }

    @MethodHint
    public void onClientRender(ClientRenderEvent event) {
        if (event.getClientPlayer().hasFlag(Constants.EXCLUDED_FLAG)) {
            return;
        }
        if (!rendering) {
            return;
        }
        if (RenderConfig.current().isBypassed()) {
            return;
        }
        event.setCanceled(true);
    }

    @MethodHint
    public void onRenderPlayerPre(RenderPlayerPreEvent event) {
        if (highlightEnabled.getValue() && AppController.current.getPlayerList().contains(event.getEntityPlayer())) {
            return;
        }
        if (event.getEntityPlayer().isExcluded()) {
            return;
        }
        CompanionModule companion = AppController.current.getModuleManager().getModule(CompanionModule.class);
        if (rendering) {
            return;
        }
        if (renderPass == 3) {
            return;
        }
        if (companion.isEnabled() && companion.isActive()) {
            return;
        }
        if (!enabled.getValue()) {
            // polygon offset mode: only pull the model towards the camera
            if (event.getEntityPlayer().hasFlag(Constants.TARGET_FLAG)) {
                if (!event.getEntityPlayer().hasFlag(Constants.EXCLUDED_FLAG)) {
                    GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
                    GL11.glPolygonOffset(1.0F, -2.5E06F);
                }
            }
            return;
        }
        if (!event.getEntityPlayer().isRenderable()) {
            return;
        }
        if (!event.getRenderer().isReady()) {
            return;
        }
        if (event.getEntityPlayer().hasFlag(Constants.EXCLUDED_FLAG)) {
            return;
        }
        if (Config3.getCachedValue() == 13) {
            event.setCanceled(true);
        }

        ViewFloats entityPlayer = event.getEntityPlayer();
        double x = event.getX();
        double y = event.getY();
        double z = event.getZ();
        float yaw = entityPlayer.getPrevYaw()
                + (entityPlayer.getYaw() - entityPlayer.getPrevYaw()) * event.getPartialTicks();

        BoxRenderer.pushGlState();
        RenderState.begin();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GlStateHelper.disableState();
        Color color;
        if (throughWalls.getValue()) {
            color = yellowColor.getColor();
        } else {
            color = redColor.getColor();
        }
        RenderState.setColor(color);

        ArrayList layers = null;
        if (Config3.getCachedValue() > 13) {
            layers = Lists.newArrayList(event.getRenderer().getLayers());
            event.getRenderer().getLayers().clear();
        }

        // first pass: hidden parts without depth test; errors are ignored
        try {
            rendering = true;
            renderPass = 1;
            event.getRenderer().render(entityPlayer, x, y, z, yaw, event.getPartialTicks());
        } catch (Exception ignored) {
        }
        rendering = false;
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        if (Config3.getCachedValue() == 13) {
            renderPass = 3;
            GL11.glPushMatrix();
            GL11.glEnable(GL11.GL_LIGHTING);
            event.getRenderer().render(entityPlayer, x, y, z, yaw, event.getPartialTicks());
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glPopMatrix();
        }

        // second pass: visible parts; errors are ignored
        rendering = true;
        RenderState.setColor(redColor.getColor());
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        try {
            renderPass = 2;
            event.getRenderer().render(entityPlayer, x, y, z, yaw, event.getPartialTicks());
            rendering = false;
        } catch (Exception ignored) {
        }
        if (Config3.getCachedValue() > 13) {
            event.getRenderer().setLayers(layers);
        }

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        GlStateHelper.restoreState();
        RenderState.end();
        GL11.glPopMatrix();
        renderPass = -1;
        if (!entityPlayer.isMarked()) {
            trackedEntity = entityPlayer;
            entityPlayer.setMarked(true);
        }
        if (Config3.getCachedValue() >= 35) {
            GameClient.getRenderState().setEnabled(false);
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site,
                                          String accessTag, MethodType descriptor, Object[] arguments) {
        try {
            long secured = (Long) arguments[arguments.length - 1];
            MethodHandle bound = resolveHandle(caller, site, accessTag, descriptor, secured);
            site.setTarget(MethodHandles.explicitCastArguments(bound, descriptor));
            return bound.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (final Throwable fault) {
            throw CallSiteLinkage.pass(fault);
        }
    }

    private static Class<?> resolveClass(final long secured) {
        int cell = selectCell(secured);
        Object entry = linkCache[cell];
        Class<?> resolved;
        try {
            if (entry instanceof String) {
                resolved = Class.forName(linkNames[cell]);
                linkCache[cell] = resolved;
                return resolved;
            }
        } catch (final Exception fault) {
            throw new RuntimeException(fault.toString());
        }
        resolved = (Class<?>) entry;
        return resolved;
    }

    private static java.lang.reflect.Method resolveMethod(final long secured) {
        int cell = selectCell(secured);
        Object cached = linkCache[cell];
        if (!(cached instanceof String)) {
            return (java.lang.reflect.Method) cached;
        }
        String packed = linkNames[cell];
        int cursor = packed.indexOf(8);
        Class<?> entryClass = resolveClass(Long.parseLong(packed.substring(0, cursor), 36));
        int nameStart = cursor + 1;
        cursor = packed.indexOf(8, nameStart);
        String methodName = packed.substring(nameStart, cursor);
        int count = -1;
        int seek = cursor;
        do {
            count++;
            seek++;
        } while ((seek = packed.indexOf(8, seek)) > -1);
        // the last entry is the return type, not a parameter
        Class<?>[] signature = new Class<?>[count - 1];
        Class<?> returnType = null;
        int position = cursor + 1;
        for (int index = 0; index < count; index++) {
            int separator = packed.indexOf(8, position);
            returnType = resolveClass(Long.parseLong(packed.substring(position, separator), 36));
            if (index < signature.length) {
                signature[index] = returnType;
            }
            position = separator + 1;
        }
        Class<?> cursorClass = entryClass;
        while (true) {
            java.lang.reflect.Method method =
                    findMethodIn(cursorClass, methodName, returnType, signature.length, signature);
            if (method != null) {
                linkCache[cell] = method;
                return method;
            }
            if (cursorClass.getName().equals("java.lang.Object")) {
                break;
            }
            cursorClass = cursorClass.getSuperclass();
            if (cursorClass == null) {
                resolveClass(242902934937275L);
                break;
            }
        }
        cursorClass = entryClass;
        while (true) {
            Class<?>[] interfaces = cursorClass.getInterfaces();
            if (interfaces != null) {
                for (int index = 0; index < interfaces.length; index++) {
                    java.lang.reflect.Method method =
                            findMethodDeep(interfaces[index], methodName, returnType, signature.length,
                                    signature);
                    if (method != null) {
                        linkCache[cell] = method;
                        return method;
                    }
                }
            }
            if (cursorClass.getName().equals("java.lang.Object")) {
                break;
            }
            cursorClass = cursorClass.getSuperclass();
            if (cursorClass == null) {
                cursorClass = resolveClass(242902934937275L);
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(entryClass.getName()).append(' ')
                .append(returnType.getName()).append(' ').append(methodName).append('(');
        int index = 0;
        while (index < signature.length) {
            buffer.append(signature[index].getName());
            if (++index < signature.length) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    private static java.lang.reflect.Field resolveField(final long secured) {
        int cell = selectCell(secured);
        Object cached = linkCache[cell];
        if (!(cached instanceof String)) {
            return (java.lang.reflect.Field) cached;
        }
        String packed = linkNames[cell];
        int cursor = packed.indexOf(8);
        Class<?> entryClass = resolveClass(Long.parseLong(packed.substring(0, cursor), 36));
        int nameStart = cursor + 1;
        cursor = packed.indexOf(8, nameStart);
        String fieldName = packed.substring(nameStart, cursor);
        cursor++;
        Class<?> fieldType = resolveClass(Long.parseLong(packed.substring(cursor), 36));
        Class<?> cursorClass = entryClass;
        while (true) {
            java.lang.reflect.Field field = findFieldIn(cursorClass, fieldName, fieldType);
            if (field != null) {
                linkCache[cell] = field;
                return field;
            }
            Class<?>[] interfaces = cursorClass.getInterfaces();
            if (interfaces != null) {
                for (int index = 0; index < interfaces.length; index++) {
                    java.lang.reflect.Field deep =
                            findFieldDeep(interfaces[index], fieldName, fieldType);
                    if (deep != null) {
                        linkCache[cell] = deep;
                        return deep;
                    }
                }
            }
            if (cursorClass.getName().equals("java.lang.Object")) {
                break;
            }
            cursorClass = cursorClass.getSuperclass();
            if (cursorClass == null) {
                cursorClass = resolveClass(242902934937275L);
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException in ").append(entryClass.getName()).append(' ')
                .append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(buffer.toString());
    }

    @MethodHint
    public void onRenderResult(RenderResultEvent event) {
        if (!rendering) {
            return;
        }
        if (RenderConfig.current().isBypassed()) {
            return;
        }
        event.setResult(0);
        event.setCanceled(true);
    }

    public EntityHighlighter() {
        super(Strings.get(8753), -16711936, ModuleCategory.RENDER, Strings.get(8754));
        enabled = BooleanSetting.create(this, decodeString2(8757, 343588936399176L), false,
                decodeString3(8758, 343588936399176L));
        redColor = HsbColorSetting.fromColor(this, decodeString4(8759, 343588936399176L), new Color(255, 0, 0));
        throughWalls = BooleanSetting.create(this, decodeString5(8760, 343588936399176L), true,
                decodeString6(8761, 343588936399176L));
        yellowColor = HsbColorSetting.fromColor(this, decodeString7(8762, 343588936399176L),
                new Color(255, 255, 0));
        addSettings(highlightEnabled, enabled.withChildren(redColor, throughWalls.withChildren(yellowColor)),
                redColor, throughWalls, yellowColor);
    }

    @MethodHint
    public void onModelRender(ModelRenderEvent event) {
        if (!event.getEntity().hasFlag(Constants.TARGET_FLAG)) {
            return;
        }
        if (event.getEntity().hasFlag(Constants.EXCLUDED_FLAG)) {
            return;
        }
        if (!enabled.getValue()) {
            return;
        }
        if (!rendering) {
            return;
        }
        if (renderPass == 1) {
            Color color;
            if (throughWalls.getValue()) {
                color = yellowColor.getColor();
            } else {
                color = redColor.getColor();
            }
            RenderState.setColor(color);
        }
        if (renderPass == 2) {
            RenderState.setColor(redColor.getColor());
        }
    }

    // decodes a cell's descriptor on first use; the cell index and key are packed into the long
    private static int selectCell(final long secured) {
        int cell = (int) (secured >>> 46);
        if (linkNames[cell] != null) {
            return cell;
        }
        Object cached = linkCache[cell];
        if (!(cached instanceof String)) {
            return cell;
        }
        int unmask;
        switch ((int) ((secured >>> 42) & 0x3F)) {
            case 0:
                unmask = (int) '0';
                break;
            case 1:
                unmask = (int) '+';
                break;
            case 2:
                unmask = (int) ';';
                break;
            case 3:
                unmask = (int) ' ';
                break;
            case 4:
                unmask = (int) '>';
                break;
            case 5:
                unmask = (int) '.';
                break;
            case 6:
                unmask = (int) '=';
                break;
            case 7:
                unmask = 28;
                break;
            case 8:
                unmask = (int) '\n';
                break;
            case 9:
                unmask = (int) ')';
                break;
            case 10:
                unmask = (int) '1';
                break;
            case 11:
                unmask = (int) '(';
                break;
            case 12:
                unmask = (int) '&';
                break;
            case 13:
                unmask = (int) ':';
                break;
            case 14:
                unmask = (int) '3';
                break;
            case 15:
                unmask = 25;
                break;
            case 16:
                unmask = (int) '$';
                break;
            case 17:
                unmask = 27;
                break;
            case 18:
                unmask = 14;
                break;
            case 19:
                unmask = (int) '7';
                break;
            case 20:
                unmask = 26;
                break;
            case 21:
                unmask = 3;
                break;
            case 22:
                unmask = (int) '\r';
                break;
            case 23:
                unmask = 0;
                break;
            case 24:
                unmask = (int) '\u0007';
                break;
            case 25:
                unmask = 22;
                break;
            case 26:
                unmask = (int) '\b';
                break;
            case 27:
                unmask = (int) '\'';
                break;
            case 28:
                unmask = (int) '%';
                break;
            case 29:
                unmask = (int) '\u0006';
                break;
            case 30:
                unmask = 20;
                break;
            case 31:
                unmask = (int) '\f';
                break;
            case 32:
                unmask = 17;
                break;
            case 33:
                unmask = (int) '-';
                break;
            case 34:
                unmask = (int) '"';
                break;
            case 35:
                unmask = '#';
                break;
            case 36:
                unmask = (int) '\u0001';
                break;
            case 37:
                unmask = (int) '\u001e';
                break;
            case 38:
                unmask = '\u001f';
                break;
            case 39:
                unmask = (int) '\u0010';
                break;
            case 40:
                unmask = 24;
                break;
            case 41:
                unmask = 21;
                break;
            case 42:
                unmask = (int) '\u0005';
                break;
            case 43:
                unmask = '\u001d';
                break;
            case 44:
                unmask = 53;
                break;
            case 45:
                unmask = (int) '2';
                break;
            case 46:
                unmask = (int) '6';
                break;
            case 47:
                unmask = (int) '<';
                break;
            case 48:
                unmask = (int) '\u0004';
                break;
            case 49:
                unmask = 19;
                break;
            case 50:
                unmask = (int) ',';
                break;
            case 51:
                unmask = '/';
                break;
            case 52:
                unmask = 56;
                break;
            case 53:
                unmask = 52;
                break;
            case 54:
                unmask = (int) '\t';
                break;
            case 55:
                unmask = (int) '\u0002';
                break;
            case 56:
                unmask = 11;
                break;
            case 57:
                unmask = 15;
                break;
            case 58:
                unmask = (int) '*';
                break;
            case 59:
                unmask = 57;
                break;
            case 60:
                unmask = 23;
                break;
            case 61:
                unmask = 18;
                break;
            case 62:
                unmask = 63;
                break;
            default:
                unmask = (int) '!';
                break;
        }
        int cipher = unmask;
        int[] keyTaps = new int[6];
        for (int index = 0; index < 6; index++) {
            int tap = (int) ((secured >>> (7 * (5 - index))) & 0x7F) - cipher;
            if (tap < 0) {
                tap += 128;
            }
            keyTaps[index] = tap;
        }
        char[] buffer = ((String) cached).toCharArray();
        for (int index = 0; index < buffer.length; index++) {
            int tap = keyTaps[index % keyTaps.length];
            if (tap == 0) {
                break;
            }
            buffer[index] = (char) (buffer[index] ^ tap);
        }
        linkNames[cell] = new String(buffer);
        return cell;
    }

    private static java.lang.reflect.Method findMethodIn(Class<?> cursorClass, String methodName,
                                                         Class<?> returnType, int parameterCount,
                                                         Class<?>[] signature) {
        for (java.lang.reflect.Method candidate : cursorClass.getDeclaredMethods()) {
            if (candidate.getName().equals(methodName)
                    && candidate.getReturnType() == returnType) {
                Class<?>[] parameters = candidate.getParameterTypes();
                if (parameters.length == parameterCount) {
                    int index = 0;
                    boolean match = true;
                    while (index < parameterCount) {
                        if (parameters[index] != signature[index]) {
                            match = false;
                            break;
                        }
                        index++;
                    }
                    if (match) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Field findFieldIn(Class<?> cursorClass, String fieldName,
                                                       Class<?> fieldType) {
        for (java.lang.reflect.Field candidate : cursorClass.getDeclaredFields()) {
            if (candidate.getName().equals(fieldName) && candidate.getType() == fieldType) {
                return candidate;
            }
        }
        return null;
    }

    private static java.lang.reflect.Method findMethodDeep(Class<?> cursorClass, String methodName,
                                                           Class<?> returnType, int parameterCount,
                                                           Class<?>[] signature) {
        java.lang.reflect.Method search =
                findMethodIn(cursorClass, methodName, returnType, parameterCount, signature);
        if (search != null) {
            return search;
        }
        Class<?>[] interfaces = cursorClass.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                search = findMethodDeep(interfaces[index], methodName, returnType, parameterCount,
                        signature);
                if (search != null) {
                    return search;
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Field findFieldDeep(Class<?> cursorClass, String fieldName,
                                                         Class<?> fieldType) {
        java.lang.reflect.Field search = findFieldIn(cursorClass, fieldName, fieldType);
        if (search != null) {
            return search;
        }
        Class<?>[] interfaces = cursorClass.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                search = findFieldDeep(interfaces[index], fieldName, fieldType);
                if (search != null) {
                    return search;
                }
            }
        }
        return null;
    }

    private static void initTables() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        linkNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    @MethodHint
    public void onRenderPlayerPost(RenderPlayerPostEvent event) {
        if (AppController.current.getPlayerList().contains(event.getEntityPlayer()) && highlightEnabled.getValue()) {
            return;
        }
        if (enabled.getValue()) {
            if (trackedEntity == null) {
                return;
            }
            event.getEntityPlayer().setMarked(false);
            trackedEntity = null;
            return;
        }
        if (!event.getEntityPlayer().hasFlag(Constants.TARGET_FLAG)) {
            return;
        }
        if (event.getEntityPlayer().hasFlag(Constants.EXCLUDED_FLAG)) {
            return;
        }
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glPolygonOffset(1.0F, 2.5E06F);
    }

    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(10);
        final Object value;
        final java.lang.LinkageError error;

        CallSiteLinkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value,
                                    java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                    return result;
                }
                throw new java.lang.invoke.WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) error.getCause();
            }
            java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(error.getMessage());
            if (error instanceof java.lang.IllegalAccessException) {
                result = new java.lang.IllegalAccessError(error.getMessage());
            }
            if (error instanceof java.lang.NoSuchMethodException) {
                result = new java.lang.NoSuchMethodError(error.getMessage());
            }
            if (error instanceof java.lang.NoSuchFieldException) {
                result = new java.lang.NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    private static String decodeString0(final int scramble, final long secured) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodType type = bootstrapType1();
                Object source = MethodHandles.lookup();
                String stringOperand = "";
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(),
                        source, stringOperand, type), null);
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(scramble, secured);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<?> owner = EntityHighlighter.class;
                String sourceName = "";
                MethodType invoker = bootstrapType0();
                MethodHandle cell = lookup.findStatic(owner, sourceName, invoker);
                linkage = CallSiteLinkage.keep(1, cell, null);
            } catch (java.lang.ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType0() {
        Class<?> token = MethodHandles.Lookup.class;
        Class<?> md0 = MethodType.class;
        Class<?> md1 = String.class;
        Class<?>[] md = new Class<?>[]{token, md1, md0};
        Class<?> header = CallSite.class;
        MethodType descriptorShape = MethodType.methodType(header, md);
        return descriptorShape;
    }

    private static MethodType bootstrapType1() {
        Class<?> md0 = long.class;
        Class<?> md1 = int.class;
        Class<?>[] md = new Class<?>[]{md1, md0};
        MethodType descriptorShape = MethodType.methodType(String.class, md);
        return descriptorShape;
    }

    private static String decodeString1(final int scramble, final long secured) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodType type = bootstrapType1();
                Object source = MethodHandles.lookup();
                String stringOperand = "";
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle0(),
                        source, stringOperand, type), null);
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(scramble, secured);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Class<?> owner = EntityHighlighter.class;
                String sourceName = "";
                MethodType invoker = bootstrapType2();
                MethodHandle cell = lookup.findStatic(owner, sourceName, invoker);
                linkage = CallSiteLinkage.keep(3, cell, null);
            } catch (java.lang.ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType2() {
        Class<?> token = MethodHandles.Lookup.class;
        Class<?> md0 = Object[].class;
        Class<?> md1 = String.class;
        Class<?> md2 = MethodType.class;
        Class<?> md3 = MutableCallSite.class;
        Class<?> md4 = Object.class;
        Class<?>[] md = new Class<?>[]{token, md3, md1, md2, md0};
        Class<?> header = md4;
        MethodType descriptorShape = MethodType.methodType(header, md);
        return descriptorShape;
    }

    private static String decodeString2(final int scramble, final long secured) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodType type = bootstrapType1();
                Object source = MethodHandles.lookup();
                String stringOperand = "";
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle0(),
                        source, stringOperand, type), null);
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(scramble, secured);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString3(final int scramble, final long secured) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodType type = bootstrapType1();
                Object source = MethodHandles.lookup();
                String stringOperand = "";
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle0(),
                        source, stringOperand, type), null);
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(scramble, secured);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString4(final int scramble, final long secured) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodType type = bootstrapType1();
                Object source = MethodHandles.lookup();
                String stringOperand = "";
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle0(),
                        source, stringOperand, type), null);
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(scramble, secured);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString5(final int scramble, final long secured) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                MethodType type = bootstrapType1();
                Object source = MethodHandles.lookup();
                String stringOperand = "";
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle0(),
                        source, stringOperand, type), null);
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(scramble, secured);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString6(final int scramble, final long secured) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                MethodType type = bootstrapType1();
                Object source = MethodHandles.lookup();
                String stringOperand = "";
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle0(),
                        source, stringOperand, type), null);
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(scramble, secured);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString7(final int scramble, final long secured) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                MethodType type = bootstrapType1();
                Object source = MethodHandles.lookup();
                String stringOperand = "";
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle0(),
                        source, stringOperand, type), null);
            } catch (java.lang.LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(scramble, secured);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
