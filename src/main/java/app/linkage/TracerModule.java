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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TracerModule extends Module {
    private final BooleanSetting invisibleSetting;
    private List<ViewFloats> targets;
    private final RangeValue armorRange;
    private final HsbColorSetting itemColor;
    private final BooleanSetting distanceFilterSetting;
    private final HsbColorSetting mobColor;
    private final BooleanSetting colorByDistanceSetting;
    private final BooleanSetting healthFilterSetting;
    private final BooleanSetting friendsSetting = BooleanSetting.create(this, friendsSettingName(8359, 295995721565408L), false);
    private final RangeValue healthRange;
    private final BooleanSetting itemsSetting;
    private final RangeValue distanceRange;
    private double medianDistance;
    private final BooleanSetting armorFilterSetting;
    private final BooleanSetting armorSetting;
    private final BooleanSetting playersSetting = BooleanSetting.create(this, playersSettingName(8360, 295995721565408L), false);
    private final HsbColorSetting playerColor;
    private final Map<ViewFloats, Brush> targetStates;
    private final BooleanSetting healthSetting;
    private final BooleanSetting fadeSetting;
    // Decrypted descriptors, filled lazily by decode
    private static final String[] descriptors;
    // Encrypted descriptors, replaced by the resolved class, method or field
    private static final Object[] resolved = new Object[5];

    static {
        descriptors = new String[5];
        initTables();
    }

    private void fadeDistant(PlayerHolder player) {
        if (this.fadeSetting.getCurrent()) {
            List<ViewFloats> nearby = new ArrayList<>();
            for (ViewFloats target : this.targets) {
                try {
                    if (EntityMath.distanceBetween((Entity2) target, (Entity2) player) < 5.0) {
                        nearby.add(target);
                    }
                }
                catch (RenderException renderException) {
                    throw wrapError(renderException);
                }
            }
            if (!nearby.isEmpty()) {
                for (ViewFloats target : this.targets) {
                    Brush brush = this.targetStates.get(target);
                    if (!brush.getOwner().isEligible()) {
                        continue;
                    }
                    if (nearby.contains(target)) {
                        brush.setOpacity(3.0);
                        brush.setVisible(true);
                        continue;
                    }
                    brush.setOpacity(0.75);
                }
            }
        }
    }

    private void colorByDistance(PlayerHolder player) {
        if (this.colorByDistanceSetting.getCurrent()) {
            for (ViewFloats viewFloats : this.targets) {
                double distanceToEntity = MetricsCalculator.compute(viewFloats, player).getRatio();
                double roundedDistance = Math.round(distanceToEntity / 3.0) * 3L;
                float tracerColor = (float)(0.35f * ((roundedDistance - this.medianDistance / 3.0) / this.medianDistance));
                if (distanceToEntity > this.medianDistance) {
                    tracerColor = 0.35f;
                }
                Color newColor = new Color(Color.HSBtoRGB(tracerColor, 1.0f, 1.0f));
                int alpha = 0xFF;
                if (distanceToEntity > this.medianDistance) {
                    alpha = (int)(255.0 / (distanceToEntity / this.medianDistance));
                    if (alpha < 150) {
                        alpha = 150;
                    }
                }
                Color colorWithAlpha = new Color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), alpha);
                this.targetStates.get(viewFloats).setColor(colorWithAlpha);
            }
        }
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, siteName, type, ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static RenderException wrapError(RenderException error) {
        return error;
    }

    private static Class resolveClass(long key) {
        int index = decode(key);
        Object entry = resolved[index];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(descriptors[index]);
                resolved[index] = type;
                return type;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        type = (Class) entry;
        return type;
    }

    private void sortAndComputeMedian(PlayerHolder player) {
        this.targets.sort((firstEntity, secondEntity) -> {
            double distanceToFirstEntity = MetricsCalculator.compute(firstEntity, player).getRatio();
            double distanceToSecondEntity = MetricsCalculator.compute(secondEntity, player).getRatio();
            return distanceToFirstEntity == distanceToSecondEntity ? 0 : (distanceToFirstEntity > distanceToSecondEntity ? 1 : -1);
        });
        ArrayList<Double> distances = new ArrayList<Double>();
        for (Map.Entry<ViewFloats, Brush> entry : this.targetStates.entrySet()) {
            distances.add(entry.getValue().getOwner().getRatio());
        }
        Collections.sort(distances);
        this.medianDistance = distances.get(distances.size() / 2);
    }

    // Decrypts the descriptor at the index encoded in the key and returns that index
    private static int decode(long key) {
        int index = (int) (key >>> 46);
        if (descriptors[index] != null) {
            return index;
        }
        Object entry = resolved[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 62;
                break;
            case 1:
                shift = 58;
                break;
            case 2:
                shift = 1;
                break;
            case 3:
                shift = 34;
                break;
            case 4:
                shift = 32;
                break;
            case 5:
                shift = 18;
                break;
            case 6:
                shift = 10;
                break;
            case 7:
                shift = 44;
                break;
            case 8:
                shift = 8;
                break;
            case 9:
                shift = 31;
                break;
            case 10:
                shift = 0;
                break;
            case 11:
                shift = 20;
                break;
            case 12:
                shift = 5;
                break;
            case 13:
                shift = 61;
                break;
            case 14:
                shift = 52;
                break;
            case 15:
                shift = 27;
                break;
            case 16:
                shift = 24;
                break;
            case 17:
                shift = 16;
                break;
            case 18:
                shift = 49;
                break;
            case 19:
                shift = 30;
                break;
            case 20:
                shift = 63;
                break;
            case 21:
                shift = 15;
                break;
            case 22:
                shift = 9;
                break;
            case 23:
                shift = 40;
                break;
            case 24:
                shift = 48;
                break;
            case 25:
                shift = 2;
                break;
            case 26:
                shift = 11;
                break;
            case 27:
                shift = 36;
                break;
            case 28:
                shift = 51;
                break;
            case 29:
                shift = 59;
                break;
            case 30:
                shift = 6;
                break;
            case 31:
                shift = 7;
                break;
            case 32:
                shift = 39;
                break;
            case 33:
                shift = 41;
                break;
            case 34:
                shift = 12;
                break;
            case 35:
                shift = 25;
                break;
            case 36:
                shift = 4;
                break;
            case 37:
                shift = 60;
                break;
            case 38:
                shift = 33;
                break;
            case 39:
                shift = 50;
                break;
            case 40:
                shift = 26;
                break;
            case 41:
                shift = 19;
                break;
            case 42:
                shift = 54;
                break;
            case 43:
                shift = 35;
                break;
            case 44:
                shift = 17;
                break;
            case 45:
                shift = 14;
                break;
            case 46:
                shift = 23;
                break;
            case 47:
                shift = 37;
                break;
            case 48:
                shift = 56;
                break;
            case 49:
                shift = 28;
                break;
            case 50:
                shift = 43;
                break;
            case 51:
                shift = 3;
                break;
            case 52:
                shift = 29;
                break;
            case 53:
                shift = 22;
                break;
            case 54:
                shift = 38;
                break;
            case 55:
                shift = 21;
                break;
            case 56:
                shift = 55;
                break;
            case 57:
                shift = 53;
                break;
            case 58:
                shift = 13;
                break;
            case 59:
                shift = 42;
                break;
            case 60:
                shift = 46;
                break;
            case 61:
                shift = 45;
                break;
            case 62:
                shift = 57;
                break;
            default:
                shift = 47;
                break;
        }
        int offset = shift;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            keys[i] = value;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = keys[i % keys.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        descriptors[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        Object[] table = resolved;
        table[0] = "";
        table[1] = int.class;
        descriptors[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long key) {
        int index = decode(key);
        Object entry = resolved[index];
        if (entry instanceof String) {
            String descriptor = descriptors[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int i = 0; i < typeCount; i++) {
                int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(220666319146035L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(220666319146035L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    public TracerModule() {
        super(Strings.get(8358), -12274966, ModuleCategory.swatchM);
        this.healthSetting = BooleanSetting.create(this, healthSettingName(8361, 295995721565408L), true);
        this.armorSetting = BooleanSetting.create(this, armorSettingName(8362, 295995721565408L), false);
        this.invisibleSetting = BooleanSetting.create(this, invisibleSettingName(8363, 295995721565408L), false);
        this.healthFilterSetting = BooleanSetting.create(this, healthFilterSettingName(8364, 295995721565408L), false);
        this.armorFilterSetting = BooleanSetting.create(this, armorFilterSettingName(8365, 295995721565408L), false);
        this.distanceFilterSetting = BooleanSetting.create(this, distanceFilterSettingName(8366, 295995721565408L), false);
        this.itemsSetting = BooleanSetting.create(this, itemsSettingName(8367, 295995721565408L), false);
        this.colorByDistanceSetting = BooleanSetting.create(this, colorByDistanceSettingName(8368, 295995721565408L), false);
        this.fadeSetting = BooleanSetting.create(this, fadeSettingName(8369, 295995721565408L), false, fadeSettingDescription(8370, 295995721565408L));
        this.healthRange = RangeValue.create(this, healthRangeName(8371, 295995721565408L), healthRangeDescription(8372, 295995721565408L), "", 0.0, 0.0, 32.0, 256.0);
        this.armorRange = RangeValue.create(this, armorRangeName(8373, 295995721565408L), armorRangeDescription(8374, 295995721565408L), "", 0.0, 0.0, 32.0, 256.0);
        this.distanceRange = RangeValue.create(this, distanceRangeName(8375, 295995721565408L), distanceRangeDescription(8376, 295995721565408L), "", 0.0, 0.0, 32.0, 256.0);
        this.playerColor = HsbColorSetting.fromColor(this, playerColorName(8377, 295995721565408L), new Color(0, 150, 255, 255));
        this.mobColor = HsbColorSetting.fromColor(this, mobColorName(8378, 295995721565408L), new Color(255, 154, 0));
        this.itemColor = HsbColorSetting.fromColor(this, itemColorName(8379, 295995721565408L), new Color(255, 255, 255));
        this.targetStates = new HashMap<>();
        this.healthSetting.link(this.friendsSetting, this.healthFilterSetting, this.playerColor);
        this.armorSetting.link(this.armorFilterSetting, this.mobColor);
        this.invisibleSetting.link(this.distanceFilterSetting, this.itemColor);
        this.healthFilterSetting.addChildren(new ConfigItem[]{this.healthRange});
        this.armorFilterSetting.addChildren(new ConfigItem[]{this.armorRange});
        this.distanceFilterSetting.addChildren(new ConfigItem[]{this.distanceRange});
        this.addSettings(this.itemsSetting, this.colorByDistanceSetting, this.fadeSetting, this.healthSetting, this.friendsSetting, this.healthFilterSetting, this.healthRange, this.playerColor, this.invisibleSetting, this.distanceFilterSetting, this.distanceRange, this.itemColor, this.armorSetting, this.armorFilterSetting, this.armorRange, this.mobColor);
    }

    @MethodHint
    public void onRender(RenderEvent draw) {
        PlayerHolder player = draw.getPlayer();
        try {
            this.collectTargets(player, draw.getWorld());
            if (this.targetStates.isEmpty()) {
                return;
            }
        }
        catch (RenderException renderException) {
            throw wrapError(renderException);
        }
        RenderState.pushGlState();
        GLColor.setupGlState();
        GL11.glDisable((int)2929);
        draw.getCanvas().setScale(0.0);
        double playerX = CameraState.getInterpolatedYaw();
        double playerY = CameraState.getLastYaw();
        double playerZ = CameraState.getLastPitch();
        double playerEyeHeight;
        try {
            playerEyeHeight = Config3.getCachedValue() > 13 ? player.getEyeHeight() : 0.0;
        }
        catch (RenderException renderException) {
            throw wrapError(renderException);
        }
        this.targets = new ArrayList<ViewFloats>(this.targetStates.keySet());
        this.sortAndComputeMedian(player);
        this.colorByDistance(player);
        this.fadeDistant(player);
        Collections.reverse(this.targets);
        for (ViewFloats cursorState : this.targets) {
            Brush renderCursor = this.targetStates.get(cursorState);
            Color fadeColor = renderCursor.getColor();

            if (cursorState.has(Constants.PLAYER_COLOR)) {
                MutableColor hsbColor = renderCursor.getOwner().getCursor(false);
                if (hsbColor != null) {
                    fadeColor = hsbColor;
                }
            }
            this.drawTracer(player, cursorState, fadeColor, (float)renderCursor.getOpacity(), draw.getTicks(), playerX, playerY, playerZ, playerEyeHeight, renderCursor.isVisible());
        }
        GL11.glColor3d((double)1.0, (double)1.0, (double)1.0);
        draw.getCanvas().resetScale(0.0);
        GL11.glEnable((int)2929);
        GLColor.restoreGlState();
        GL11.glPopMatrix();
        this.targetStates.clear();
    }

    private void drawTracer(PlayerHolder player, Entity2 subject, Color color, float thickness, float delta, double baseX, double baseY, double baseZ, double fromY, boolean outline) {
        double x = subject.getPrevPosX() + (subject.getPosX2() - subject.getPrevPosX()) * (double)delta - baseX;
        double y = subject.getPrevPosY() + (subject.getPosY() - subject.getPrevPosY()) * (double)delta - baseY;
        double z = subject.getPrevPosZ() + (subject.getPosZ() - subject.getPrevPosZ()) * (double)delta - baseZ;
        boolean depthTest = GL11.glIsEnabled((int)3042);
        boolean blend = GL11.glIsEnabled((int)2896);

        try {
            GL11.glBlendFunc((int)770, (int)771);
            if (!depthTest) {
                GL11.glEnable((int)3042);
            }
        }
        catch (RenderException renderException) {
            throw wrapError(renderException);
        }
        try {
            if (blend) {
                GL11.glDisable((int)2896);
            }
        }
        catch (RenderException renderException) {
            throw wrapError(renderException);
        }

        GL11.glBlendFunc((int)770, (int)771);
        GL11.glEnable((int)2848);
        GL11.glDisable((int)3553);

        double originY = 0.0;
        double velocityZ = 0.0;

        if (Config3.getCachedValue() >= 23) {
            double prevYaw;
            Vector32 deltaVector = new Vector32(0.0, 0.0, 1.0);
            try {
                if (Config3.getCachedValue() >= 35) {
                    deltaVector.rotateX((float)(-Math.toRadians(Settings.getValueHolder().getPitch())));
                    deltaVector.rotateY((float)(-Math.toRadians(Settings.getValueHolder().getYaw())));
                } else {
                    deltaVector.rotateX((float)(-Math.toRadians(player.getBrightness())));
                    deltaVector.rotateY((float)(-Math.toRadians(player.getPitch())));
                }
            }
            catch (RenderException renderException) {
                throw wrapError(renderException);
            }
            originY = deltaVector.getX();
            try {
                if (Config3.getCachedValue() >= 35) {
                    prevYaw = deltaVector.getY() - player.getEyeHeight();
                } else {
                    prevYaw = deltaVector.getY();
                }
            }
            catch (RenderException renderException) {
                throw wrapError(renderException);
            }
            fromY += prevYaw;
            velocityZ = deltaVector.getZ();
            boolean shifted;
            try {
                shifted = Config3.getCachedValue() >= 35 && Settings.getSession().getCount() != 0;
            }
            catch (RenderException renderException) {
                throw wrapError(renderException);
            }
            if (shifted) {
                PositionHolder sample = Settings.getPositionSource().getPosition();
                double deltaX = CameraState.getInterpolatedYaw() - sample.getVelocity().getVelX();
                double deltaY = CameraState.getLastYaw() - sample.getVelocity().getVelY();
                double deltaZ = CameraState.getLastPitch() - sample.getVelocity().getVelZ();
                x += deltaX;
                y += deltaY;
                z += deltaZ;
            }
        }
        y += subject.getEyeHeight();

        // Draw outline
        try {
            if (outline) {
                GL11.glLineWidth((float)(thickness + thickness * 0.5f));
                GL11.glBegin((int)1);
                GLColor.setColorIfChanged(Color.black);
                GL11.glVertex3d((double)originY, (double)fromY, (double)velocityZ);
                GL11.glVertex3d((double)x, (double)y, (double)z);
                GL11.glEnd();
            }
        }
        catch (RenderException renderException) {
            throw wrapError(renderException);
        }

        // Draw actual tracer line
        try {
            GL11.glLineWidth((float)thickness);
            GL11.glBegin((int)1);
            GLColor.setColorIfChanged(color);
            GL11.glVertex3d((double)originY, (double)fromY, (double)velocityZ);
            GL11.glVertex3d((double)x, (double)y, (double)z);
            GL11.glEnd();
            if (blend) {
                GL11.glEnable((int)2896);
            }
        }
        catch (RenderException renderException) {
            throw wrapError(renderException);
        }
        try {
            if (!depthTest) {
                GL11.glDisable((int)3042);
            }
        }
        catch (RenderException renderException) {
            throw wrapError(renderException);
        }
        GL11.glEnable((int)3553);
        GL11.glDisable((int)2848);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, siteName, type), type));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(siteName).append(" : ")
                    .append(type.toString()).toString(), exception);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String siteName, MethodType type, long key) {
        char kind = siteName.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00d9' && kind != '\u00a5' && kind != 'L' && kind != '\u00fb') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'r') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == '\u00ee') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00d9') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == '\u00a5') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == 'L') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception exception) {
            StringBuilder builder = new StringBuilder();
            builder.append(exception.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Field resolveField(long key) {
        int index = decode(key);
        Object entry = resolved[index];
        if (entry instanceof String) {
            String descriptor = descriptors[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            resolved[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(220666319146035L);
                }
            }
        }
        return (Field) entry;
    }

    private void collectTargets(PlayerHolder player, Terrain entityList) {
        for (Object obj : entityList.getEntities()) {
            Entity2 currentEntity = new Entity2(obj);

            if (!currentEntity.has(Constants.VALID_TARGET) || currentEntity.equals(player)) continue;

            ViewFloats cursorState = new ViewFloats(currentEntity);
            PropertyCache entityInfo = MetricsCalculator.compute(cursorState, player);
            if (entityInfo.isValid()) continue;

            if (!this.itemsSetting.getCurrent() && entityInfo.isFeatureOn() || entityInfo.isSealed()) continue;

            if (this.friendsSetting.getCurrent()) {
                if (this.playersSetting.getCurrent()) {
                    if (!entityInfo.isGateOpen()) continue;
                } else if (!AppController.current.getHandler().passes(currentEntity, false)) {
                    continue;
                }
            }
            float distance = (float)entityInfo.getRatio();
            if (currentEntity.has(Constants.HEALTH_CHECK)) {
                if (!this.healthSetting.getCurrent()) continue;
                if (this.healthFilterSetting.getCurrent()) {
                    if (distance < this.healthRange.getLowInt() || distance > this.healthRange.getHigh()) continue;
                }
                if (entityInfo.isAllowed() && AppController.current.getRenderer().palette.getCurrent()) {
                    this.targetStates.put(cursorState, new Brush(entityInfo, AppController.current.getRenderer().colors.toDisplayColor(), null));
                } else if (entityInfo.isGateOpen() && AppController.current.getOverlay().flag.getCurrent()) {
                    this.targetStates.put(cursorState, new Brush(entityInfo, AppController.current.getOverlay().colors.toDisplayColor(), null));
                } else {
                    this.targetStates.put(cursorState, new Brush(entityInfo, this.playerColor.toDisplayColor(), null));
                }
                continue;
            }
            if (!currentEntity.has(Constants.PLAYER_KIND) && !currentEntity.has(Constants.ITEM_KIND)) {
                if (!this.invisibleSetting.getCurrent() || currentEntity.has(Constants.ITEM_KIND)) continue;
                if (this.distanceFilterSetting.getCurrent()) {
                    if (distance < this.distanceRange.getLowInt() || distance > this.distanceRange.getHigh()) continue;
                }
                this.targetStates.put(cursorState, new Brush(entityInfo, this.itemColor.toDisplayColor(), null));
                continue;
            }
            if (!this.armorSetting.getCurrent()) continue;
            if (this.armorFilterSetting.getCurrent()) {
                if (distance < this.armorRange.getLowInt() || distance > this.armorRange.getHigh()) continue;
            }
            this.targetStates.put(cursorState, new Brush(entityInfo, this.mobColor.toDisplayColor(), null));
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String friendsSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TracerModule.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType nameSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String playersSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(TracerModule.class, "", linkType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String healthSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String armorSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invisibleSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String healthFilterSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String armorFilterSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String distanceFilterSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String itemsSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String colorByDistanceSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fadeSettingName(int id, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fadeSettingDescription(int id, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String healthRangeName(int id, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String healthRangeDescription(int id, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String armorRangeName(int id, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String armorRangeDescription(int id, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String distanceRangeName(int id, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String distanceRangeDescription(int id, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String playerColorName(int id, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String mobColorName(int id, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String itemColorName(int id, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", nameSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
