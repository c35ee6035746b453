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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EntityArrows extends Module
{
    private ValueHandle neutralIcon;
    private ValueHandle defaultIcon;
    private ValueHandle animalIcon;
    private ValueHandle hostileIcon;
    private ValueHandle purpleIcon;
    private ValueHandle playerIcon;
    private final OptionItem healthMode;
    private final OptionItem distanceMode;
    private final OptionItem angleMode;
    private final BooleanSetting selfEnabled;
    private final BooleanSetting goldEnabled;
    private final Map<Entity2, double[]> projectedTargets;
    private BooleanSetting redEnabled;
    private final BooleanSetting local;
    private final HsbColorSetting defaultColor;
    private final SelfTarget selfTarget;
    private final ChoiceGroup targetMode;
    private final BooleanSetting blueEnabled;
    private final DecimalValue scale;
    private final RedHighlight localTarget;
    private final HighlightBase whiteText;
    private final BooleanSetting whiteEnabled;
    private final BooleanSetting showNames;
    private final HighlightBase goldTargets;
    private final HighlightBase logColor;
    private final BooleanSetting local2;
    private ConnectionFactory localPlayer;
    private final HighlightBase purpleTarget;
    private static final String[] stringTable;
    private static final Object[] cellTable = new Object[5];

    static {
        stringTable = new String[5];
        initStrings();
    }
    
    private float computeYaw(final double fromX, final double toX, final double fromY, final double toY) {
        final double angle = Math.atan2(toY - fromY, toX - fromX);
        return (float)Math.toDegrees(angle);
    }
    
    private boolean isOnScreen(final double x, final double y, final int width, final int height) {
        return x > 0.0 && y > 0.0 && x < width / 2 && y < height / 2;
    }
    
    public boolean isTargetVisible(final TextField2 player, final World world, final Entity2 entity) {
        if (ClientState.isInactive()) {
            return false;
        }
        if (entity.isOfKind(Constants.FIREBALL) && this.local2.getCurrent()) {
            if (player.distanceTo(entity) > 1000.0f) {
                return false;
            }
            final double distance = this.computeHitDistance(player, world, new ValueHolder4(entity.getRaw()));
            if (this.targetMode.getSelected() == this.healthMode) {
                return distance == 0.0;
            }
            return distance != -1.0;
        }
        if (entity.isOfKind(Constants.THROWABLE)) {
            final Cell cell = new Cell(entity.getRaw());
            final PaintStyle style = this.findTarget(cell);
            if (style != null) {
                final double distance = this.computeTraceDistance(player, world, cell, style);
                if (this.targetMode.getSelected() == this.healthMode) {
                    return distance == 0.0;
                }
                return distance != -1.0;
            }
        }
        return false;
    }
    
    private PaintStyle findTarget(final ValueHolder4 s) {
        if (s.isDead()) {
            return null;
        }
        if (!s.isOfKind(Constants.FIREBALL) && s.getPosX() == s.getLastPosX() && s.getPosZ() == s.getLastPosZ()) {
            return null;
        }
        for (final PaintStyle p : this.getEnabledTargets()) {
            if (p.accepts(s)) {
                return p;
            }
        }
        return null;
    }
    
    private Color getTargetColor(final Entity2 entity) {
        if (entity.isOfKind(Constants.THROWABLE)) {
            final Cell cell = new Cell(entity.getRaw());
            Color color = this.findTarget(cell).toColor(cell.getValue());
            if (color == null) {
                color = new Color(255, 255, 255);
            }
            return color;
        }
        if (entity.isOfKind(Constants.SMALL_FIREBALL)) {
            return new Color(255, 109, 0);
        }
        return this.defaultColor.toDisplayColor();
    }
    
    public ValueHandle getIcon(final Entity2 entity) {
        // The icons are cleared on every call, so they are always rebuilt
        this.playerIcon = null;
        if (this.playerIcon == null) {
            if (Config3.getCachedValue() < 35) {
                this.playerIcon = ValueHandle.of(ClassFilter2.byId(262));
                this.purpleIcon = ValueHandle.of(ClassFilter2.byId(368));
                this.animalIcon = ValueHandle.of(ClassFilter2.byId(438));
                this.hostileIcon = ValueHandle.of(ClassFilter2.byId(344));
                this.neutralIcon = ValueHandle.of(ClassFilter2.byId(332));
                this.defaultIcon = ValueHandle.of(ClassFilter2.byId(385));
            }
            else {
                this.playerIcon = ValueHandle.of(ClassFilter2.from(decodeString0(4177, 347756607110688L)));
                this.purpleIcon = ValueHandle.of(ClassFilter2.from(decodeString1(4178, 347756607110688L)));
                this.animalIcon = ValueHandle.of(ClassFilter2.from(decodeString2(4179, 347756607110688L)));
                this.hostileIcon = ValueHandle.of(ClassFilter2.from(decodeString3(4180, 347756607110688L)));
                this.neutralIcon = ValueHandle.of(ClassFilter2.from(decodeString4(4181, 347756607110688L)));
                this.defaultIcon = ValueHandle.of(ClassFilter2.from(decodeString5(4182, 347756607110688L)));
            }
        }
        if (entity.isOfKind(Constants.ARROW)) {
            return this.playerIcon;
        }
        if (entity.isOfKind(Constants.ENDER_PEARL)) {
            return this.purpleIcon;
        }
        if (entity.isOfKind(Constants.POTION)) {
            return this.animalIcon;
        }
        if (entity.isOfKind(Constants.EGG)) {
            return this.hostileIcon;
        }
        if (entity.isOfKind(Constants.SNOWBALL)) {
            return this.neutralIcon;
        }
        return this.defaultIcon;
    }
    
    private List<PaintStyle> getEnabledTargets() {
        final List<PaintStyle> result = new ArrayList<PaintStyle>();
        if (this.local.getCurrent()) {
            result.add(this.localTarget);
        }
        if (this.selfEnabled.getCurrent()) {
            result.add(this.selfTarget);
        }
        if (this.blueEnabled.getCurrent()) {
            result.add(this.purpleTarget);
        }
        if (this.goldEnabled.getCurrent()) {
            result.add(this.goldTargets);
        }
        if (this.whiteEnabled.getCurrent()) {
            result.add(this.whiteText);
        }
        if (this.local2.getCurrent()) {
            result.add(this.logColor);
        }
        return result;
    }
    
    private double computeHitDistance(final TextField2 player, final World world, final ValueHolder4 entity) {
        if (!entity.isOfKind(Constants.FIREBALL)) {
            return -1.0;
        }
        double distance = 1000.0;
        double posX = entity.getPosX();
        double posY = entity.getPosY();
        double posZ = entity.getPosZ();
        double motionX = entity.getMotionX();
        double motionY = entity.getMotionY();
        double motionZ = entity.getMotionZ();
        Node2 block = null;
        for (int i = 0; i < 100; ++i) {
            final float border = entity.getBorderSize();
            final BoundingBox aimBox = BoundingBox.create(posX - border, posY, posZ - border, posX + border, posY + entity.getHeight(), posZ + border);
            final Vec32 start = Vec32.of(posX, posY, posZ);
            Vec32 end = Vec32.of(posX + motionX, posY + motionY, posZ + motionZ);
            block = new Node2(world.rayTraceBlocks(start, end, false, true, false, entity));
            if (Config3.getCachedValue() >= 35) {
                if (block.isHit() && !block.getType().equals(CachedRef.ofC())) {
                    end = Vec32.of(block.getPosition().getX(), block.getPosition().getY(), block.getPosition().getZ());
                }
            }
            else if (block.isHit()) {
                end = Vec32.of(block.getPosition().getX(), block.getPosition().getY(), block.getPosition().getZ());
            }
            final List<?> entities = world.getEntitiesWithinBox(this.localPlayer, aimBox.addCoord(motionX, motionY, motionZ).expand(1.0, 1.0, 1.0));
            double closestDistance = 0.0;
            for (final Object obj : entities) {
                final Entity2 en = new Entity2(obj);
                if (en.isOfKind(Constants.LIVING) && !en.isOfKind(Constants.IGNORED) && en.canBeCollidedWith() && en.equals(player)) {
                    final Node2 intercept = new Node2(en.getBoundingBox().expand(0.3, 0.3, 0.3).calculateIntercept(start, end));
                    if (Config3.getCachedValue() >= 35) {
                        if (intercept.isHit() && intercept.getType().equals(CachedRef.ofC())) {
                            final double hitDistance = start.distanceTo(intercept.getPosition());
                            if (hitDistance < closestDistance || closestDistance == 0.0) {
                                closestDistance = hitDistance;
                                intercept.setTarget(en);
                                block = intercept;
                            }
                        }
                    }
                    else {
                        if (intercept.isHit()) {
                            final double hitDistance = start.distanceTo(intercept.getPosition());
                            if (hitDistance < closestDistance || closestDistance == 0.0) {
                                closestDistance = hitDistance;
                                intercept.setTarget(en);
                                block = intercept;
                            }
                        }
                    }
                }
            }
            posX += motionX;
            posY += motionY;
            posZ += motionZ;
            final double playerDist = player.distanceAt(posX, posY, posZ);
            if (playerDist < distance) {
                distance = playerDist;
            }
            if (block.isHit()) {
                posX = block.getPosition().getX();
                posY = block.getPosition().getY();
                posZ = block.getPosition().getZ();
                if (block.getTarget().isEntity()) {
                    if (block.getTarget().isOfKind(Constants.PLAYER)) {
                        return 0.0;
                    }
                    return player.distanceAt(posX, posY, posZ);
                }
                return distance;
            }
        }
        return distance;
    }
    
    private double computeTraceDistance(final TextField2 player, final World world, final ValueHolder4 projectile, final PaintStyle entityStyle) {
        if (!projectile.isOfKind(Constants.THROWABLE)) {
            return -1.0;
        }
        double distance = 1000.0;
        double posX = projectile.getPosX();
        double posY = projectile.getPosY();
        double posZ = projectile.getPosZ();
        double motionX = projectile.getMotionX();
        double motionY = projectile.getMotionY();
        double motionZ = projectile.getMotionZ();
        Node2 block = null;
        while (true) {
            final float border = entityStyle.getSpacing();
            final BoundingBox aimBox = BoundingBox.create(posX - border, posY, posZ - border, posX + border, posY + entityStyle.getPadding(), posZ + border);
            final Vec32 start = Vec32.of(posX, posY, posZ);
            Vec32 end = Vec32.of(posX + motionX, posY + motionY, posZ + motionZ);
            block = new Node2(world.rayTraceBlocks(start, end, false, projectile.isOfKind(Constants.ARROW), false, projectile));
            if (block.isHit()) {
                end = Vec32.of(block.getPosition().getX(), block.getPosition().getY(), block.getPosition().getZ());
            }
            final List<?> entities = world.getEntitiesWithinBox(this.localPlayer, aimBox.addCoord(motionX, motionY, motionZ).expand(1.0, 1.0, 1.0));
            double closestDistance = 0.0;
            for (final Object obj : entities) {
                final Entity2 en = new Entity2(obj);
                if (en.isOfKind(Constants.LIVING) && !en.isOfKind(Constants.IGNORED) && en.canBeCollidedWith() && en.equals(player)) {
                    final Node2 intercept = new Node2(en.getBoundingBox().expand(0.3, 0.3, 0.3).calculateIntercept(start, end));
                    if (Config3.getCachedValue() >= 35) {
                        if (intercept.isHit() && intercept.getType().equals(CachedRef.ofC())) {
                            final double hitDistance = start.distanceTo(intercept.getPosition());
                            if (hitDistance < closestDistance || closestDistance == 0.0) {
                                closestDistance = hitDistance;
                                intercept.setTarget(en);
                                block = intercept;
                            }
                        }
                    }
                    else {
                        if (intercept.isHit()) {
                            final double hitDistance = start.distanceTo(intercept.getPosition());
                            if (hitDistance < closestDistance || closestDistance == 0.0) {
                                closestDistance = hitDistance;
                                intercept.setTarget(en);
                                block = intercept;
                            }
                        }
                    }
                }
            }
            posX += motionX;
            posY += motionY;
            posZ += motionZ;
            final double playerDist = player.distanceAt(posX, posY, posZ);
            if (playerDist < distance) {
                distance = playerDist;
            }
            if (block.isHit()) {
                posX = block.getPosition().getX();
                posY = block.getPosition().getY();
                posZ = block.getPosition().getZ();
                if (block.getTarget().isEntity()) {
                    if (block.getTarget().isOfKind(Constants.PLAYER)) {
                        return 0.0;
                    }
                    return player.distanceAt(posX, posY, posZ);
                }
                return distance;
            }
            if (posY < -128.0) {
                return distance;
            }
            final double drag = projectile.isFlying() ? 0.8 : 0.99;
            motionX *= drag;
            motionY *= (projectile.isFlying() ? 0.8 : 0.99);
            motionZ *= (projectile.isFlying() ? 0.8 : 0.99);
            motionY -= 0.05;
        }
    }
    
    @MethodHint
    public void onRender(final RenderEvent3 event) {
        final TextField2 player = event.getPlayer();
        if (player.isDisabled()) {
            return;
        }
        if (event.getWorld().isEmpty()) {
            return;
        }
        final TextRenderer3 renderer = event.getTextRenderer();
        final float midX = event.getDisplayWidth() / 2.0f;
        final float midY = event.getDisplayHeight() / 2.0f;
        GLColor.drawColoredQuad(Color.WHITE, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        for (final Entity2 entity : this.projectedTargets.keySet()) {
            boolean significantDistanceIsVeryGood = (this.targetMode.getSelected() == this.healthMode);
            double distance = 0.0;
            double maxDistance = 0.0;
            if (!significantDistanceIsVeryGood) {
                if (entity.isOfKind(Constants.THROWABLE)) {
                    final Cell cell = new Cell(entity.getRaw());
                    final PaintStyle style = this.findTarget(cell);
                    if (style != null) {
                        distance = this.computeTraceDistance(player, event.getWorld(), cell, style);
                        significantDistanceIsVeryGood = (distance == 0.0);
                        maxDistance = 5.0;
                    }
                }
                else if (entity.isOfKind(Constants.FIREBALL)) {
                    distance = this.computeHitDistance(player, event.getWorld(), new ValueHolder4(entity.getRaw()));
                    significantDistanceIsVeryGood = (distance < 3.0);
                    maxDistance = 12.0;
                }
            }
            if (this.targetMode.getSelected() == this.distanceMode && distance > maxDistance) {
                continue;
            }
            final double[] projection = this.projectedTargets.get(entity);
            final double x = projection[0];
            final double y = Settings.getScreenHeight() - projection[1];
            if (projection[2] >= 1.0 || !this.isOnScreen(x / 2.0, y / 2.0, (int) event.getDisplayWidth(), (int) event.getDisplayHeight())) {
                final float angle = this.computeYaw(midX, x / 2.0, midY, y / 2.0) + ((projection[2] > 1.0) ? 180 : 0);
                double arrowPositionX = midX * this.scale.getValue().doubleValue();
                double arrowPositionY = midY * this.scale.getValue().doubleValue();
                final double finalX = Math.sqrt(1.0 / (1.0 / (arrowPositionX * arrowPositionX) + Math.pow(Math.tan(Math.toRadians(angle)), 2.0) / (arrowPositionY * arrowPositionY)));
                final double finalY = Math.tan(Math.toRadians(angle)) * finalX;
                arrowPositionX = finalX;
                arrowPositionY = finalY;
                final float yaw = MathUtil.wrapDegrees(angle + 90.0f);
                if (yaw < 0.0f) {
                    arrowPositionX = -arrowPositionX;
                    if (yaw > -180.0f) {
                        arrowPositionY = -arrowPositionY;
                    }
                }
                int distFromCrosshair = 0;
                if (!significantDistanceIsVeryGood && this.targetMode.getSelected() == this.distanceMode) {
                    distFromCrosshair = (int)(player.distanceTo(entity) * 2.0f);
                }
                if (distFromCrosshair > 200) {
                    distFromCrosshair = 200;
                }
                final ValueHandle icon = this.getIcon(entity);
                if (icon == null || icon.isEmptyValue()) {
                    return;
                }
                GL11.glPushMatrix();
                GL11.glTranslated(arrowPositionX + event.getDisplayWidth() / 4.0f, arrowPositionY + event.getDisplayHeight() / 4.0f, 0.0);
                if (significantDistanceIsVeryGood) {
                    GL11.glScaled(1.5, 1.5, 1.0);
                }
                GL11.glPushMatrix();
                GL11.glRotatef(angle - 90.0f, 0.0f, 0.0f, 1.0f);
                RenderUtils.drawItem(icon, 16.0, -8, -20);
                GL11.glPopMatrix();
                if (this.showNames.getCurrent() && distFromCrosshair < 200) {
                    GL11.glPushMatrix();
                    final String str = (significantDistanceIsVeryGood ? "" : "") + (int)player.distanceTo(entity) + decodeString6(4175, 347756607110688L);
                    GL11.glScaled(0.5, 0.5, 0.0);
                    GlState.enableBlend();
                    Color color;
                    if (significantDistanceIsVeryGood) {
                        color = new Color(255, 0, 0);
                    }
                    else {
                        color = new Color(255, 255, 255, 255 - distFromCrosshair);
                    }
                    renderer.drawString(str, -renderer.measureText(str) / 2.0f, -renderer.fontHeight(), ColorUtil.toArgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
                    GlState.disableBlend();
                    GL11.glPopMatrix();
                }
                GL11.glRotatef(angle - 90.0f, 0.0f, 0.0f, 1.0f);
                GL11.glScaled(0.375, 0.5, 0.0);
                final Color color = this.getTargetColor(entity);
                Notifications.drawTextureScaled(new Color(color.getRed(), color.getGreen(), color.getBlue(), 255 - distFromCrosshair), -16.0f, 0.0f, decodeString7(4176, 347756607110688L), 1.0f, false);
                GL11.glPopMatrix();
            }
        }
        this.projectedTargets.clear();
    }
    
    private static RenderException unwrap(final RenderException exception) {
        return exception;
    }
    
    private static Method findDeclaredMethod(final Class<?> clazz, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameterTypes) {
        final Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0, n = methods.length; i < n; ++i) {
            final Method javaMethod = methods[i];
            if (javaMethod.getName().equals(name) && javaMethod.getReturnType() == returnType) {
                final Class<?>[] currentParameterTypes = javaMethod.getParameterTypes();
                if (currentParameterTypes.length == parameterCount) {
                    int j = 0;
                    while (true) {
                        if (j >= parameterCount) {
                            return javaMethod;
                        }
                        if (currentParameterTypes[j] != parameterTypes[j]) {
                            break;
                        }
                        ++j;
                    }
                }
            }
        }
        return null;
    }
    
    private static Method resolveMethod(final long handle) {
        final int index = decodeIndex(handle);
        final Object reference = EntityArrows.cellTable[index];
        if (reference instanceof String) {
            Class<?> ownerClass = null;
            Class<?> returnType = null;
            final String methodSpec = EntityArrows.stringTable[index];
            int pos1 = methodSpec.indexOf('\b');
            ownerClass = resolveClass(Long.parseLong(methodSpec.substring(0, pos1), 36));
            int pos2 = ++pos1;
            pos1 = methodSpec.indexOf('\b', pos1);
            final String methodName = methodSpec.substring(pos2, pos1);
            // Count the remaining type entries: the parameter types followed by the return type
            int pos3 = -1;
            int scan = pos1;
            do {
                ++pos3;
                ++scan;
            } while ((scan = methodSpec.indexOf('\b', scan)) > -1);
            final Class<?>[] paramTypes = new Class[pos3 - 1];
            pos2 = pos1 + 1;
            int typeIndex = 0;
            while (typeIndex < pos3) {
                pos1 = methodSpec.indexOf('\b', pos2);
                returnType = resolveClass(Long.parseLong(methodSpec.substring(pos2, pos1), 36));
                if (typeIndex < paramTypes.length) {
                    paramTypes[typeIndex] = returnType;
                }
                pos2 = ++pos1;
                ++typeIndex;
            }
            Class<?> lastClass = ownerClass;
            while (true) {
                final Method javaMethod = findDeclaredMethod(lastClass, methodName, returnType, paramTypes.length, paramTypes);
                if (javaMethod != null) {
                    EntityArrows.cellTable[index] = javaMethod;
                    return javaMethod;
                }
                if (lastClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((lastClass = lastClass.getSuperclass()) != null) {
                    continue;
                }
                resolveClass(227555359049548L);
                break;
            }
            lastClass = ownerClass;
            while (true) {
                final Class<?>[] intfCls;
                if ((intfCls = lastClass.getInterfaces()) != null) {
                    for (int i = 0; i < intfCls.length; ++i) {
                        final Method javaMethod2 = findMethodInInterfaces(intfCls[i], methodName, returnType, paramTypes.length, paramTypes);
                        if (javaMethod2 != null) {
                            EntityArrows.cellTable[index] = javaMethod2;
                            return javaMethod2;
                        }
                    }
                }
                if (lastClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((lastClass = lastClass.getSuperclass()) != null) {
                    continue;
                }
                lastClass = resolveClass(227555359049548L);
            }
            final StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramTypes.length) {
                buf.append(paramTypes[i].getName());
                ++i;
                if (i < paramTypes.length) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method)reference;
    }
    
    private static Method findMethodInInterfaces(final Class<?> clazz, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameterTypes) {
        Method javaMethod = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
        if (javaMethod != null) {
            return javaMethod;
        }
        final Class<?>[] intfCls = clazz.getInterfaces();
        if (intfCls != null) {
            for (int i = 0; i < intfCls.length; ++i) {
                javaMethod = findMethodInInterfaces(intfCls[i], name, returnType, parameterCount, parameterTypes);
                if (javaMethod != null) {
                    return javaMethod;
                }
            }
        }
        return null;
    }
    
    private static Class<?> resolveClass(final long handle) {
        Class<?> javaClass = null;
        final int index = decodeIndex(handle);
        final Object reference = EntityArrows.cellTable[index];
        try {
            if (reference instanceof String) {
                javaClass = Class.forName(EntityArrows.stringTable[index]);
                EntityArrows.cellTable[index] = javaClass;
                return javaClass;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        javaClass = (Class)reference;
        return javaClass;
    }
    
    private static Field resolveField(final long handle) {
        final int index = decodeIndex(handle);
        final Object reference = EntityArrows.cellTable[index];
        if (reference instanceof String) {
            Class<?> ownerClass = null;
            Class<?> fieldType = null;
            final String fieldSpec = EntityArrows.stringTable[index];
            int pos1 = fieldSpec.indexOf('\b');
            ownerClass = resolveClass(Long.parseLong(fieldSpec.substring(0, pos1), 36));
            final int pos2 = ++pos1;
            pos1 = fieldSpec.indexOf('\b', pos1);
            final String fieldName = fieldSpec.substring(pos2, pos1);
            fieldType = resolveClass(Long.parseLong(fieldSpec.substring(pos1 + 1), 36));
            Class<?> lastClass = ownerClass;
            while (true) {
                final Field fld1 = findDeclaredField(lastClass, fieldName, fieldType);
                if (fld1 != null) {
                    EntityArrows.cellTable[index] = fld1;
                    return fld1;
                }
                final Class<?>[] intfCls;
                if ((intfCls = lastClass.getInterfaces()) != null) {
                    for (int i = 0; i < intfCls.length; ++i) {
                        final Field fld2 = findFieldInInterfaces(intfCls[i], fieldName, fieldType);
                        if (fld2 != null) {
                            EntityArrows.cellTable[index] = fld2;
                            return fld2;
                        }
                    }
                }
                if (lastClass.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((lastClass = lastClass.getSuperclass()) != null) {
                    continue;
                }
                lastClass = resolveClass(227555359049548L);
            }
            final StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buf.toString());
        }
        return (Field)reference;
    }
    
    private static Field findDeclaredField(final Class<?> clazz, final String name, final Class<?> type) {
        final Field[] fields = clazz.getDeclaredFields();
        for (int i = 0, n = fields.length; i < n; ++i) {
            final Field fld = fields[i];
            if (fld.getName().equals(name)) {
                if (fld.getType() == type) {
                    return fld;
                }
            }
        }
        return null;
    }
    
    private static Field findFieldInInterfaces(final Class<?> clazz, final String name, final Class<?> type) {
        Field fld = findDeclaredField(clazz, name, type);
        if (fld != null) {
            return fld;
        }
        final Class<?>[] intfCls = clazz.getInterfaces();
        if (intfCls != null) {
            for (int i = 0; i < intfCls.length; ++i) {
                fld = findFieldInInterfaces(intfCls[i], name, type);
                if (fld != null) {
                    return fld;
                }
            }
        }
        return null;
    }
    
    private static void initStrings() {
        EntityArrows.cellTable[0] = "";
        EntityArrows.cellTable[1] = Integer.TYPE;
        EntityArrows.stringTable[1] = "java/lang/Integer";
        EntityArrows.cellTable[2] = "";
        EntityArrows.cellTable[3] = "";
        EntityArrows.cellTable[4] = "";
    }
    
    // Decodes the cached string of the slot packed into the handle once, and returns that slot
    private static int decodeIndex(final long handle) {
        final int index = (int)(handle >>> 46);
        if (EntityArrows.stringTable[index] != null) {
            return index;
        }
        final Object cache = EntityArrows.cellTable[index];
        if (cache instanceof String) {
            final int key = (int)(handle >>> 42 & 0x3FL);
            final int shift;
            switch (key) {
                case 0: {
                    shift = 28;
                    break;
                }
                case 1: {
                    shift = 51;
                    break;
                }
                case 2: {
                    shift = 56;
                    break;
                }
                case 3: {
                    shift = 63;
                    break;
                }
                case 4: {
                    shift = 41;
                    break;
                }
                case 5: {
                    shift = 0;
                    break;
                }
                case 6: {
                    shift = 30;
                    break;
                }
                case 7: {
                    shift = 35;
                    break;
                }
                case 8: {
                    shift = 42;
                    break;
                }
                case 9: {
                    shift = 29;
                    break;
                }
                case 10: {
                    shift = 61;
                    break;
                }
                case 11: {
                    shift = 37;
                    break;
                }
                case 12: {
                    shift = 46;
                    break;
                }
                case 13: {
                    shift = 47;
                    break;
                }
                case 14: {
                    shift = 13;
                    break;
                }
                case 15: {
                    shift = 20;
                    break;
                }
                case 16: {
                    shift = 53;
                    break;
                }
                case 17: {
                    shift = 24;
                    break;
                }
                case 18: {
                    shift = 4;
                    break;
                }
                case 19: {
                    shift = 49;
                    break;
                }
                case 20: {
                    shift = 12;
                    break;
                }
                case 21: {
                    shift = 38;
                    break;
                }
                case 22: {
                    shift = 34;
                    break;
                }
                case 23: {
                    shift = 11;
                    break;
                }
                case 24: {
                    shift = 1;
                    break;
                }
                case 25: {
                    shift = 60;
                    break;
                }
                case 26: {
                    shift = 33;
                    break;
                }
                case 27: {
                    shift = 45;
                    break;
                }
                case 28: {
                    shift = 23;
                    break;
                }
                case 29: {
                    shift = 52;
                    break;
                }
                case 30: {
                    shift = 14;
                    break;
                }
                case 31: {
                    shift = 15;
                    break;
                }
                case 32: {
                    shift = 8;
                    break;
                }
                case 33: {
                    shift = 25;
                    break;
                }
                case 34: {
                    shift = 2;
                    break;
                }
                case 35: {
                    shift = 59;
                    break;
                }
                case 36: {
                    shift = 9;
                    break;
                }
                case 37: {
                    shift = 17;
                    break;
                }
                case 38: {
                    shift = 22;
                    break;
                }
                case 39: {
                    shift = 31;
                    break;
                }
                case 40: {
                    shift = 43;
                    break;
                }
                case 41: {
                    shift = 50;
                    break;
                }
                case 42: {
                    shift = 48;
                    break;
                }
                case 43: {
                    shift = 10;
                    break;
                }
                case 44: {
                    shift = 32;
                    break;
                }
                case 45: {
                    shift = 18;
                    break;
                }
                case 46: {
                    shift = 57;
                    break;
                }
                case 47: {
                    shift = 21;
                    break;
                }
                case 48: {
                    shift = 36;
                    break;
                }
                case 49: {
                    shift = 40;
                    break;
                }
                case 50: {
                    shift = 39;
                    break;
                }
                case 51: {
                    shift = 16;
                    break;
                }
                case 52: {
                    shift = 5;
                    break;
                }
                case 53: {
                    shift = 6;
                    break;
                }
                case 54: {
                    shift = 26;
                    break;
                }
                case 55: {
                    shift = 54;
                    break;
                }
                case 56: {
                    shift = 58;
                    break;
                }
                case 57: {
                    shift = 55;
                    break;
                }
                case 58: {
                    shift = 7;
                    break;
                }
                case 59: {
                    shift = 62;
                    break;
                }
                case 60: {
                    shift = 44;
                    break;
                }
                case 61: {
                    shift = 3;
                    break;
                }
                case 62: {
                    shift = 19;
                    break;
                }
                default: {
                    shift = 27;
                    break;
                }
            }
            final int[] cypher = new int[6];
            for (int j = 0; j < 6; ++j) {
                final int xorByte = (int)(handle >>> 7 * (5 - j) & 0x7FL);
                int value = xorByte - shift;
                if (value < 0) {
                    value += 128;
                }
                cypher[j] = value;
            }
            final char[] chars = ((String)cache).toCharArray();
            for (int k = 0; k < chars.length; ++k) {
                final int mask = cypher[k % cypher.length];
                if (mask != 0) {
                    chars[k] ^= mask;
                }
                else {
                    k = chars.length;
                }
            }
            EntityArrows.stringTable[index] = new String(chars);
        }
        return index;
    }
    
    private static Object bootstrapInvoke(final MethodHandles.Lookup caller, final MutableCallSite cs, final String name, final MethodType type, final Object[] args) {
        try {
            final MethodHandle target = resolveHandle(caller, cs, name, type, (long)args[args.length - 1]);
            cs.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
    
    private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite cs, final String descriptor, final MethodType type, final long guard) {
        final char access = descriptor.charAt(0);
        Method mtd = null;
        Field fld = null;
        MethodHandle target = null;
        try {
            if (access == '\u00cb' || access == '\u00f0' || access == '\u00db' || access == '\u00dc') {
                fld = resolveField(guard);
                final Class<?> cls = fld.getDeclaringClass();
                final String name = fld.getName();
                final Class<?> fieldType = fld.getType();
                if (access == '\u00cb') {
                    target = caller.findGetter(cls, name, fieldType);
                }
                else if (access == '\u00f0') {
                    target = caller.findSetter(cls, name, fieldType);
                }
                else if (access == '\u00db') {
                    target = caller.findStaticGetter(cls, name, fieldType);
                }
                else {
                    target = caller.findStaticSetter(cls, name, fieldType);
                }
            }
            else {
                mtd = resolveMethod(guard);
                final Class<?> cls = mtd.getDeclaringClass();
                final String name = mtd.getName();
                final MethodType mtdType = MethodType.methodType(mtd.getReturnType(), mtd.getParameterTypes());
                if (access == '\u00d9') {
                    target = caller.findVirtual(cls, name, mtdType);
                }
                else if (access == '\u00cd') {
                    target = caller.findStatic(cls, name, mtdType);
                }
                else {
                    target = caller.findSpecial(cls, name, mtdType, cls);
                }
            }
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            final StringBuilder buf = new StringBuilder();
            buf.append(ex.getClass().getName()).append(" : ").append((fld != null) ? fld.toString() : ((mtd != null) ? mtd.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(buf.toString());
        }
    }
    
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
    
    private static String decodeString0(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(EntityArrows.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] arr = new Class[3];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = String.class;
        arr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, arr);
    }
    
    private static MethodType stringType() {
        final Class<?>[] arr = new Class[2];
        arr[0] = Integer.TYPE;
        arr[1] = Long.TYPE;
        return MethodType.methodType(String.class, arr);
    }
    
    private static String decodeString1(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString2(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString3(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString4(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(5);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString5(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(6);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString6(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(7);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString7(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(8);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString8(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(9);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString9(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(10);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString10(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(11);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString11(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(12);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString12(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(13);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString13(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(14);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString14(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(15);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString15(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(16);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString16(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(17);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString17(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(18);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString18(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(19);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString19(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(20);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString20(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(21);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString21(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(22);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(22, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString22(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(23);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(23, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static String decodeString23(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(24);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(24, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static MethodHandle dispatchHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(25);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(25, MethodHandles.lookup().findStatic(EntityArrows.class, "", dispatchType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.keep(25, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(25, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }
    
    private static MethodType dispatchType() {
        final Class<?>[] arr = new Class[5];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = MutableCallSite.class;
        arr[2] = String.class;
        arr[3] = MethodType.class;
        arr[4] = Object[].class;
        return MethodType.methodType(Object.class, arr);
    }
    
    private static String decodeString24(final int n, final long l) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(26);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(26, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
    
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        final MutableCallSite callsite = new MutableCallSite(type);
        try {
            final MethodHandle target = dispatchHandle();
            final MethodHandle boundTarget = MethodHandles.insertArguments(target.asCollector(Object[].class, type.parameterCount()), 0, caller, callsite, name, type);
            callsite.setTarget(MethodHandles.explicitCastArguments(boundTarget, type));
            return callsite;
        }
        catch (Exception ex) {
            final RuntimeException pex = new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
            throw pex;
        }
    }
    
    @MethodHint
    public void onUpdate(final RenderEvent2 event) {
        if (this.localPlayer == null) {
            this.localPlayer = ConnectionFactory.create(event.getWorld(), UuidHelper.forName(UUID.randomUUID(), decodeString24(4174, 347756607110688L)));
        }
        this.projectedTargets.clear();
        BoxRenderer.pushGlState();
        for (final Object obj : event.getWorld().getEntities()) {
            final Entity2 entity = new Entity2(obj);
            if (this.isTargetVisible(event.getPlayer(), event.getWorld(), entity)) {
                final double[] projected = BoxRenderer.transformPoint(entity.getLastPosX() + (entity.getPosX() - entity.getLastPosX()) * event.getTicks() - CameraState.getRenderX(), entity.getLastPosY() + (entity.getPosY() - entity.getLastPosY()) * event.getTicks() - CameraState.getRenderY(), entity.getLastPosZ() + (entity.getPosZ() - entity.getLastPosZ()) * event.getTicks() - CameraState.getRenderZ());
                this.projectedTargets.put(entity, projected);
            }
        }
        BoxRenderer.popGlState();
    }
    
    public EntityArrows() {
        super(Strings.get(4156), 16746028, ModuleCategory.RENDER, Strings.get(4157));
        this.localTarget = new RedHighlight();
        this.selfTarget = new SelfTarget();
        this.purpleTarget = new HighlightBase(Collections.singleton(Constants.ENDER_PEARL), new Color(173, 12, 255));
        this.goldTargets = new HighlightBase(Collections.singleton(Constants.EGG), new Color(255, 238, 154));
        this.whiteText = new HighlightBase(Collections.singleton(Constants.SNOWBALL), new Color(255, 255, 255));
        this.logColor = new HighlightBase(Collections.singleton(Constants.FIREBALL), new Color(255, 0, 0));
        this.angleMode = new OptionItem(decodeString8(4158, 347756607110688L));
        this.distanceMode = new OptionItem(decodeString9(4159, 347756607110688L));
        this.healthMode = new OptionItem(decodeString10(4160, 347756607110688L));
        this.targetMode = ChoiceGroup.create(this, decodeString11(4161, 347756607110688L), this.distanceMode, this.angleMode, this.distanceMode, this.healthMode);
        this.defaultColor = HsbColorSetting.fromColor(this, decodeString12(4162, 347756607110688L), new Color(255, 0, 0));
        this.showNames = BooleanSetting.create(this, decodeString13(4163, 347756607110688L), false, decodeString14(4164, 347756607110688L));
        this.scale = DecimalValue.withStep(this, decodeString15(4165, 347756607110688L), decodeString16(4166, 347756607110688L), decodeString17(4167, 347756607110688L), 0.0, 0.15, 1.0, 0.05);
        this.local = BooleanSetting.create(this, decodeString18(4168, 347756607110688L), true);
        this.blueEnabled = BooleanSetting.create(this, decodeString19(4169, 347756607110688L), false);
        this.selfEnabled = BooleanSetting.create(this, decodeString20(4170, 347756607110688L), false);
        this.goldEnabled = BooleanSetting.create(this, decodeString21(4171, 347756607110688L), true);
        this.whiteEnabled = BooleanSetting.create(this, decodeString22(4172, 347756607110688L), true);
        this.local2 = BooleanSetting.create(this, decodeString23(4173, 347756607110688L), true);
        this.projectedTargets = new HashMap<Entity2, double[]>();
        this.addSettings(this.targetMode, this.defaultColor, this.local, this.blueEnabled, this.selfEnabled, this.goldEnabled, this.whiteEnabled, this.local2, this.scale, this.showNames);
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(27);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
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
