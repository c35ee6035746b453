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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EspModule2
extends Module {
    private final Map<Entity2, double[]> entityPositions;
    private static final Object[] resolvedCache;
    private final BooleanSetting showNames;
    private final BooleanSetting fadeWithDistance;
    private static final String[] stringTable;
    private final DecimalValue scale;
    private final HsbColorSetting lineColor;

    static {
        stringTable = new String[5];
        resolvedCache = new Object[5];
        EspModule2.initStrings();
    }

    private static Field resolveField(long key) {
        int index = EspModule2.decodeStringEntry(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String descriptor = stringTable[index];
            int start = descriptor.indexOf(8);
            Class<?> owner = EspModule2.resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            int end = descriptor.indexOf(8, ++start);
            String name = descriptor.substring(start, end);
            Class<?> fieldType = EspModule2.resolveClass(Long.parseLong(descriptor.substring(++end), 36));
            Class<?> current = owner;
            do {
                Field field;
                if ((field = EspModule2.findDeclaredField(current, name, fieldType)) != null) {
                    resolvedCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    int i = 0;
                    while (i < interfaces.length) {
                        Field inherited;
                        if ((inherited = EspModule2.findFieldRecursive(interfaces[i], name, fieldType)) != null) {
                            resolvedCache[index] = inherited;
                            return inherited;
                        }
                        ++i;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = EspModule2.resolveClass(233586721620231L);
            } while (true);
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
        }
        return (Field)cached;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType type, Object[] arguments) {
        try {
            // The last argument is the key that selects the member to link
            MethodHandle handle = EspModule2.createHandle(lookup, callSite, kind, type, (Long)arguments[arguments.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            throw EspModule2.rethrow(throwable);
        }
    }

    public EspModule2() {
        super(Strings.get(9919), 14223934, ModuleCategory.RENDER, Strings.get(9920));
        this.lineColor = HsbColorSetting.fromColor(this, EspModule2.resolveString0(9921, 289056054792208L), new Color(255, 0, 0));
        this.showNames = BooleanSetting.create(this, EspModule2.resolveString1(9922, 289056054792208L), false, EspModule2.resolveString2(9923, 289056054792208L));
        this.fadeWithDistance = BooleanSetting.create(this, EspModule2.resolveString3(9924, 289056054792208L), false, EspModule2.resolveString4(9925, 289056054792208L));
        this.scale = DecimalValue.withStep(this, EspModule2.resolveString5(9926, 289056054792208L), EspModule2.resolveString6(9927, 289056054792208L), EspModule2.resolveString7(9928, 289056054792208L), 0.0, 0.5, 1.0, 0.05);
        this.entityPositions = new HashMap<Entity2, double[]>();
        this.addSettings(new ConfigItem[]{this.lineColor, this.scale, this.showNames, this.fadeWithDistance});
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int count = methods.length;
        int i = 0;
        while (i < count) {
            Method method;
            if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] actualTypes;
                if ((actualTypes = method.getParameterTypes()).length == parameterCount) {
                    int j = 0;
                    while (j < parameterCount && actualTypes[j] == parameterTypes[j]) {
                        ++j;
                    }
                    if (j == parameterCount) {
                        return method;
                    }
                }
            }
            ++i;
        }
        return null;
    }

    @MethodHint
    public void onRender(RenderEvent3 renderEvent) {
        LocalPlayer localPlayer = renderEvent.getLocalPlayer();
        try {
            if (localPlayer.isNull() || renderEvent.getWorld().isNull()) {
                return;
            }
        }
        catch (RenderException renderException) {
            throw EspModule2.unwrap(renderException);
        }
        int width = Settings.getWidth();
        int height = Settings.getHeight();
        float centerX = (float)width / 4.0f;
        float centerY = (float)height / 4.0f;
        GLColor.drawColoredQuad(Color.WHITE, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        TextRenderer3 textRenderer = renderEvent.getTextRenderer();
        for (Entity2 entityHolder : this.entityPositions.keySet()) {
            double[] screenPos = this.entityPositions.get(entityHolder);
            double screenX = screenPos[0];
            double screenY = (double)Settings.getHeight() - screenPos[1];
            try {
                if (screenPos[2] < 1.0 && this.isInsideScreen(screenX / 2.0, screenY / 2.0, width, height)) continue;
            }
            catch (RenderException renderException) {
                throw EspModule2.unwrap(renderException);
            }
            // Entities behind the camera are projected mirrored, so the arrow is turned around
            float angle = this.angleTo(centerX, screenX / 2.0, centerY, screenY / 2.0) + (float)(screenPos[2] > 1.0 ? 180 : 0);
            double radiusX = (double)centerX * this.scale.getValue().doubleValue();
            double radiusY = (double)centerY * this.scale.getValue().doubleValue();
            // Point on the ellipse around the screen centre in the direction of the entity
            double offsetX = Math.sqrt(1.0 / (1.0 / (radiusX * radiusX) + Math.pow(Math.tan(Math.toRadians(angle)), 2.0) / (radiusY * radiusY)));
            double offsetY = Math.tan(Math.toRadians(angle)) * offsetX;
            if (MathUtil.wrapDegrees(angle + 90.0f) < 0.0f) {
                offsetX = -offsetX;
                if (MathUtil.wrapDegrees(angle + 90.0f) > -180.0f) {
                    offsetY = -offsetY;
                }
            }
            int fade = (int)((double)localPlayer.distanceTo(entityHolder) * 1.5);
            if (fade > 255) {
                fade = 255;
            }
            if (this.showNames.getCurrent().booleanValue() && fade < 255) {
                try {
                    GL11.glPushMatrix();
                    GLColor.getScaledWidth();
                    String text = (int)localPlayer.distanceTo(entityHolder) + EspModule2.resolveString8(9929, 289056054792208L);
                    GL11.glTranslated((double)((float)width / 4.0f) + offsetX, (double)((float)height / 4.0f) + offsetY, 0.0);
                    GL11.glScaled(0.5, 0.5, 0.0);
                    GlState.enableBlend();
                    int textFade = fade;
                    if (!this.fadeWithDistance.getCurrent().booleanValue()) {
                        textFade = 0;
                    }
                    Color color = new Color(255, 255, 255, 255 - textFade);
                    textRenderer.drawString(text, -textRenderer.glyphWidth(text) / 2.0f, -textRenderer.measureText(text), ColorUtil.toArgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
                    GlState.disableBlend();
                    GLColor.getScaledHeight();
                    GL11.glPopMatrix();
                }
                catch (RenderException renderException) {
                    throw EspModule2.unwrap(renderException);
                }
            }
            GL11.glPushMatrix();
            GLColor.getScaledWidth();
            GL11.glTranslated((double)((float)width / 4.0f) + offsetX, (double)((float)height / 4.0f) + offsetY, 0.0);
            GL11.glRotatef(angle - 90.0f, 0.0f, 0.0f, 1.0f);
            GL11.glScaled(0.375, 0.5, 0.0);
            Color color = this.lineColor.toDisplayColor();
            int alpha = color.getAlpha();
            if (this.fadeWithDistance.getCurrent()) {
                alpha = 255 - fade;
            }
            color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
            TextureDraw.drawTexture(color, -16.0f, 0.0f, EspModule2.resolveString9(9930, 289056054792208L), 1.0f, false);
            GLColor.getScaledHeight();
            GL11.glPopMatrix();
        }
        this.entityPositions.clear();
    }

    private static Class resolveClass(long key) {
        Class clazz = null;
        int index = EspModule2.decodeStringEntry(key);
        Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                clazz = Class.forName(stringTable[index]);
                resolvedCache[index] = clazz;
                return clazz;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class)cached;
        return clazz;
    }

    private static Field findFieldRecursive(Class<?> owner, String name, Class<?> fieldType) {
        Field field;
        if ((field = EspModule2.findDeclaredField(owner, name, fieldType)) != null) {
            return field;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                Field inherited;
                if ((inherited = EspModule2.findFieldRecursive(interfaces[i], name, fieldType)) != null) {
                    return inherited;
                }
                ++i;
            }
        }
        return null;
    }

    private static Method resolveMethod(long key) {
        int index = EspModule2.decodeStringEntry(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String descriptor = stringTable[index];
            int start = descriptor.indexOf(8);
            Class<?> owner = EspModule2.resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            int end = descriptor.indexOf(8, ++start);
            String name = descriptor.substring(start, end);
            int typeCount = -1;
            int position = end;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            Class<?>[] parameterTypes = new Class[typeCount - 1];
            // The last type in the descriptor is the return type
            Class<?> returnType = null;
            position = ++end;
            int i = 0;
            while (i < typeCount) {
                int next = descriptor.indexOf(8, position);
                returnType = EspModule2.resolveClass(Long.parseLong(descriptor.substring(position, next), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                position = ++next;
                ++i;
            }
            Class<?> current = owner;
            do {
                Method method;
                if ((method = EspModule2.findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes)) != null) {
                    resolvedCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = EspModule2.resolveClass(233586721620231L);
                break;
            } while (true);
            current = owner;
            do {
                Class<?>[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    int j = 0;
                    while (j < interfaces.length) {
                        Method method;
                        if ((method = EspModule2.findMethodRecursive(interfaces[j], name, returnType, parameterTypes.length, parameterTypes)) != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                        ++j;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = EspModule2.resolveClass(233586721620231L);
            } while (true);
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int k = 0;
            while (k < parameterTypes.length) {
                message.append(parameterTypes[k].getName());
                if (++k < parameterTypes.length) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method)cached;
    }

    private boolean isInsideScreen(double x, double y, int width, int height) {
        try {
            if (x > 0.0 && y > 0.0 && x < (double)(width / 2) && y < (double)(height / 2)) {
                return true;
            }
        }
        catch (RenderException renderException) {
            throw EspModule2.unwrap(renderException);
        }
        return false;
    }

    // Decodes the string table entry selected by the key and returns its index
    private static int decodeStringEntry(long key) {
        int index = (int)(key >>> 46);
        if (stringTable[index] != null) {
            return index;
        }
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int offset = 0;
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                offset = 24;
                break;
            }
            case 1: {
                offset = 18;
                break;
            }
            case 2: {
                offset = 16;
                break;
            }
            case 3: {
                offset = 61;
                break;
            }
            case 4: {
                offset = 54;
                break;
            }
            case 5: {
                offset = 15;
                break;
            }
            case 6: {
                offset = 30;
                break;
            }
            case 7: {
                offset = 55;
                break;
            }
            case 8: {
                offset = 35;
                break;
            }
            case 9: {
                offset = 5;
                break;
            }
            case 10: {
                offset = 63;
                break;
            }
            case 11: {
                offset = 56;
                break;
            }
            case 12: {
                offset = 22;
                break;
            }
            case 13: {
                offset = 50;
                break;
            }
            case 14: {
                offset = 51;
                break;
            }
            case 15: {
                offset = 42;
                break;
            }
            case 16: {
                offset = 26;
                break;
            }
            case 17: {
                offset = 53;
                break;
            }
            case 18: {
                offset = 48;
                break;
            }
            case 19: {
                offset = 43;
                break;
            }
            case 20: {
                offset = 10;
                break;
            }
            case 21: {
                offset = 32;
                break;
            }
            case 22: {
                offset = 0;
                break;
            }
            case 23: {
                offset = 3;
                break;
            }
            case 24: {
                offset = 20;
                break;
            }
            case 25: {
                offset = 4;
                break;
            }
            case 26: {
                offset = 44;
                break;
            }
            case 27: {
                offset = 7;
                break;
            }
            case 28: {
                offset = 29;
                break;
            }
            case 29: {
                offset = 17;
                break;
            }
            case 30: {
                offset = 52;
                break;
            }
            case 31: {
                offset = 47;
                break;
            }
            case 32: {
                offset = 36;
                break;
            }
            case 33: {
                offset = 59;
                break;
            }
            case 34: {
                offset = 12;
                break;
            }
            case 35: {
                offset = 28;
                break;
            }
            case 36: {
                offset = 38;
                break;
            }
            case 37: {
                offset = 2;
                break;
            }
            case 38: {
                offset = 1;
                break;
            }
            case 39: {
                offset = 34;
                break;
            }
            case 40: {
                offset = 57;
                break;
            }
            case 41: {
                offset = 49;
                break;
            }
            case 42: {
                offset = 13;
                break;
            }
            case 43: {
                offset = 33;
                break;
            }
            case 44: {
                offset = 23;
                break;
            }
            case 45: {
                offset = 62;
                break;
            }
            case 46: {
                offset = 6;
                break;
            }
            case 47: {
                offset = 19;
                break;
            }
            case 48: {
                offset = 41;
                break;
            }
            case 49: {
                offset = 27;
                break;
            }
            case 50: {
                offset = 31;
                break;
            }
            case 51: {
                offset = 46;
                break;
            }
            case 52: {
                offset = 14;
                break;
            }
            case 53: {
                offset = 45;
                break;
            }
            case 54: {
                offset = 60;
                break;
            }
            case 55: {
                offset = 9;
                break;
            }
            case 56: {
                offset = 21;
                break;
            }
            case 57: {
                offset = 25;
                break;
            }
            case 58: {
                offset = 58;
                break;
            }
            case 59: {
                offset = 8;
                break;
            }
            case 60: {
                offset = 40;
                break;
            }
            case 61: {
                offset = 37;
                break;
            }
            case 62: {
                offset = 11;
                break;
            }
            default: {
                offset = 39;
            }
        }
        int shift = offset;
        int keyLength = 6;
        int[] xorKeys = new int[keyLength];
        int i = 0;
        while (i < keyLength) {
            int value = (int)(key >>> 7 * (keyLength - 1 - i) & 0x7FL) - shift;
            if (value < 0) {
                value += 128;
            }
            xorKeys[i] = value;
            ++i;
        }
        char[] chars = ((String)cached).toCharArray();
        int j = 0;
        while (j < chars.length) {
            int mask = xorKeys[j % xorKeys.length];
            if (mask == 0) break;
            int position = j++;
            chars[position] = (char)(chars[position] ^ mask);
        }
        stringTable[index] = new String(chars);
        return index;
    }

    private static Method findMethodRecursive(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method;
        if ((method = EspModule2.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
            return method;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                Method inherited;
                if ((inherited = EspModule2.findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                    return inherited;
                }
                ++i;
            }
        }
        return null;
    }

    private static RenderException unwrap(RenderException renderException) {
        return renderException;
    }

    private float angleTo(double fromX, double toX, double fromY, double toY) {
        return (float)Math.toDegrees(Math.atan2(toY - fromY, toX - fromX));
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
        Field[] fields = owner.getDeclaredFields();
        int count = fields.length;
        int i = 0;
        while (i < count) {
            Field field;
            if ((field = fields[i]).getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
            ++i;
        }
        return null;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, long key) {
        Method method = null;
        Field field = null;
        // The first character selects the kind of member access
        char kind = descriptor.charAt(0);
        try {
            Class<?> owner;
            String name;
            MethodHandle handle;
            if (kind == '\u00f9' || kind == 'n' || kind == '\u00d1' || kind == '\u00ee') {
                field = EspModule2.resolveField(key);
                owner = field.getDeclaringClass();
                name = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00f9') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 'n') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == '\u00d1') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                    return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
                }
                return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            }
            method = EspModule2.resolveMethod(key);
            owner = method.getDeclaringClass();
            name = method.getName();
            MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'V') {
                handle = lookup.findVirtual(owner, name, signature);
            } else if (kind == '$') {
                handle = lookup.findStatic(owner, name, signature);
                return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            } else {
                handle = lookup.findSpecial(owner, name, signature, owner);
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception exception) {
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static void initStrings() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        stringTable[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    public boolean shouldRender(Entity2 entityHolder) {
        try {
            if (GameState.isInMenu()) {
                return false;
            }
        }
        catch (RenderException renderException) {
            throw EspModule2.unwrap(renderException);
        }
        try {
            if (!entityHolder.matchesKind(Constants.TARGET_FLAG)) {
                return false;
            }
        }
        catch (RenderException renderException) {
            throw EspModule2.unwrap(renderException);
        }
        try {
            if (entityHolder.matchesKind(Constants.EXCLUDED_FLAG)) {
                return false;
            }
        }
        catch (RenderException renderException) {
            throw EspModule2.unwrap(renderException);
        }
        SourceAccessor sourceAccessor = new SourceAccessor(entityHolder.getUuid());
        try {
            if (AppController.current.getPresenter().isBlocked(sourceAccessor)) {
                return false;
            }
        }
        catch (RenderException renderException) {
            throw EspModule2.unwrap(renderException);
        }
        try {
            if (AppController.current.getPresenter().isWhitelisted(sourceAccessor)) {
                return false;
            }
        }
        catch (RenderException renderException) {
            throw EspModule2.unwrap(renderException);
        }
        try {
            if (AppController.current.getFeed().contains(sourceAccessor.getId())) {
                return false;
            }
        }
        catch (RenderException renderException) {
            throw EspModule2.unwrap(renderException);
        }
        return true;
    }

    @MethodHint
    public void onUpdate(RenderEvent2 renderEvent) {
        this.entityPositions.clear();
        BoxRenderer.pushGlState();
        for (Object entity : Settings.getWorld().getEntities()) {
            Entity2 entityHolder = new Entity2(entity);
            if (!this.shouldRender(entityHolder)) continue;
            // Interpolated position relative to the camera, projected to screen coordinates
            double[] screenPos = BoxRenderer.transformPoint(entityHolder.getPrevPosZ() + (entityHolder.getPosX2() - entityHolder.getPrevPosZ()) * (double)renderEvent.getTicks() - CameraState.getInterpolatedYaw(), entityHolder.getPrevPosY() + (entityHolder.getPosY() - entityHolder.getPrevPosY()) * (double)renderEvent.getTicks() - CameraState.getLastYaw(), entityHolder.getPrevPosX() + (entityHolder.getPosZ() - entityHolder.getPrevPosX()) * (double)renderEvent.getTicks() - CameraState.getLastPitch());
            this.entityPositions.put(entityHolder, screenPos);
        }
        BoxRenderer.popGlState();
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle handle = EspModule2.bootstrapHandle1().asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, name, type);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return callSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static String resolveString0(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EspModule2.class, "", EspModule2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveString1(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String resolveString2(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String resolveString3(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String resolveString4(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String resolveString5(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String resolveString6(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String resolveString7(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String resolveString8(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String resolveString9(int id, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site((MethodHandle)EspModule2.bootstrapHandle0(), MethodHandles.lookup(), "$", EspModule2.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, MethodHandles.lookup().findStatic(EspModule2.class, "", EspModule2.invokeType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = CallSiteLinkage.keep(11, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, cached per cell together with any linkage failure
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(12);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constantType = arguments[2];
                return MethodHandles.identity((Class)constantType).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                BootstrapMethodError bootstrapMethodError = new BootstrapMethodError(throwable);
                throw bootstrapMethodError;
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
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
            throw (T)throwable;
        }
    }
}
