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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class PathfinderModule extends Module {

    private static Method resolveMethod(long packed) {
        // Decodes a packed method reference once per slot and caches the result.
        int siteSlot = decodeIndex(packed);
        Object sa = linkCache[siteSlot];
        if (sa instanceof String) {
            Method method;
            String info = decodedStrings[siteSlot];
            int p1 = info.indexOf('\u0008');
            Class owner = resolveClass(Long.parseLong(info.substring(0, p1), 36));
            int p2 = p1 + 1, p3 = info.indexOf('\u0008', p2);
            String name = info.substring(p2, p3);
            // First pass: count param slots.
            int paramCount = -1;
            int pScan = p3;
            do {
                paramCount ++;
                pScan ++;
            } while ((pScan = info.indexOf('\u0008', pScan)) > -1);
            Class ret = null;
            Class[] paramTypes = new Class[paramCount - 1];
            int pStart = p3 + 1;
            for (int i = 0; i < paramCount; i ++) {
                int pEnd = info.indexOf('\u0008', pStart);
                ret = resolveClass(Long.parseLong(info.substring(pStart, pEnd), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = ret;
                }
                pStart = pEnd + 1;
            }
            Class candidate = owner;
            paramCount --;
            for (;;) {
                method = findDeclaredMethod(candidate, name, ret, paramCount, paramTypes);
                if (method != null) {
                    linkCache[siteSlot] = method;
                    return method;
                }
                String cn = candidate.getName();
                if (cn.equals("java.lang.Object")) {
                    break;
                }
                candidate = candidate.getSuperclass();
                if (candidate == null) {
                    resolveClass(237542729744323L);
                    break;
                }
            }
            Class iface = owner;
            for (;;) {
                Class[] list;
                if ((list = iface.getInterfaces()) != null) {
                    for (int i = 0; i < list.length; i ++) {
                        method = findMethodDeep(list[i], name, ret, paramCount, paramTypes);
                        if (method != null) {
                            linkCache[siteSlot] = method;
                            return method;
                        }
                    }
                }
                String cn = iface.getName();
                if (cn.equals("java.lang.Object")) {
                    break;
                }
                iface = iface.getSuperclass();
                if (iface == null) {
                    iface = resolveClass(237542729744323L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < paramCount;) {
                sb.append(paramTypes[i].getName());
                if (++ i < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) sa;
        }
    }

    private static Field resolveField(long packed) {
        // Decodes a packed field reference once per slot and caches the result.
        int siteSlot = decodeIndex(packed);
        Object sa = linkCache[siteSlot];
        if (sa instanceof String) {
            Field field;
            String info = decodedStrings[siteSlot];
            int p1 = info.indexOf('\u0008');
            Class owner = resolveClass(Long.parseLong(info.substring(0, p1), 36));
            int p2 = p1 + 1, p3 = info.indexOf('\u0008', p2);
            String name = info.substring(p2, p3);
            Class ret = resolveClass(Long.parseLong(info.substring(p3 + 1), 36));
            Class candidate = owner;
            for (;;) {
                field = findDeclaredField(candidate, name, ret);
                if (field != null) {
                    linkCache[siteSlot] = field;
                    return field;
                }
                Class iface = candidate;
                Class[] list;
                if ((list = iface.getInterfaces()) != null) {
                    for (int i = 0; i < list.length; i ++) {
                        field = findFieldDeep(list[i], name, ret);
                        if (field != null) {
                            linkCache[siteSlot] = field;
                            return field;
                        }
                    }
                }
                String cn = candidate.getName();
                if (cn.equals("java.lang.Object")) {
                    break;
                }
                candidate = candidate.getSuperclass();
                if (candidate == null) {
                    candidate = resolveClass(237542729744323L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        } else {
            return (Field) sa;
        }
    }

    private static Class resolveClass(long packed) {
        // Decodes a packed class reference once per slot and caches the result.
        int siteSlot = decodeIndex(packed);
        Object sa = linkCache[siteSlot];
        if (sa instanceof String) {
            Class classObj = null;
            try {
                classObj = Class.forName(decodedStrings[siteSlot]);
                linkCache[siteSlot] = classObj;
            } catch (Exception e1) {
                throw new RuntimeException(e1.toString());
            }
            return classObj;
        } else {
            return (Class)sa;
        }
    }

    private static int decodeIndex(long packed) {
        int slot = (int) (packed >>> 46);
        if (decodedStrings[slot] != null) {
            return slot;
        }
        Object raw = linkCache[slot];
        if (!(raw instanceof String)) {
            return slot;
        }
        int shift;
        switch ((int) (packed >>> 42 & 0x3fL)) {
            case 0: shift = 8; break;
            case 1: shift = 0; break;
            case 2: shift = 5; break;
            case 3: shift = 23; break;
            case 4: shift = 45; break;
            case 5: shift = 36; break;
            case 6: shift = 46; break;
            case 7: shift = 15; break;
            case 8: shift = 7; break;
            case 9: shift = 3; break;
            case 10: shift = 61; break;
            case 11: shift = 6; break;
            case 12: shift = 55; break;
            case 13: shift = 25; break;
            case 14: shift = 14; break;
            case 15: shift = 2; break;
            case 16: shift = 13; break;
            case 17: shift = 63; break;
            case 18: shift = 11; break;
            case 19: shift = 54; break;
            case 20: shift = 41; break;
            case 21: shift = 44; break;
            case 22: shift = 17; break;
            case 23: shift = 62; break;
            case 24: shift = 32; break;
            case 25: shift = 9; break;
            case 26: shift = 34; break;
            case 27: shift = 39; break;
            case 28: shift = 38; break;
            case 29: shift = 20; break;
            case 30: shift = 18; break;
            case 31: shift = 30; break;
            case 32: shift = 26; break;
            case 33: shift = 59; break;
            case 34: shift = 51; break;
            case 35: shift = 52; break;
            case 36: shift = 50; break;
            case 37: shift = 58; break;
            case 38: shift = 48; break;
            case 39: shift = 31; break;
            case 40: shift = 1; break;
            case 41: shift = 22; break;
            case 42: shift = 60; break;
            case 43: shift = 47; break;
            case 44: shift = 33; break;
            case 45: shift = 19; break;
            case 46: shift = 10; break;
            case 47: shift = 53; break;
            case 48: shift = 42; break;
            case 49: shift = 28; break;
            case 50: shift = 29; break;
            case 51: shift = 35; break;
            case 52: shift = 49; break;
            case 53: shift = 27; break;
            case 54: shift = 43; break;
            case 55: shift = 12; break;
            case 56: shift = 56; break;
            case 57: shift = 40; break;
            case 58: shift = 57; break;
            case 59: shift = 16; break;
            case 60: shift = 37; break;
            case 61: shift = 4; break;
            case 62: shift = 24; break;
            default: shift = 21; break;
        }
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int) (packed >>> 7 * (5 - i) & 0x7fL) - shift;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String) raw).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        decodedStrings[slot] = new String(chars);
        return slot;
    }

    private static Method findDeclaredMethod(Class classObj, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] list = classObj.getDeclaredMethods();
        Object methodObj = null;
        methodLoop :
        for (int i = 0; i < list.length; i ++) {
            methodObj = list[i];
            if (((Method)methodObj).getName().equals(methodName) && ((Method)methodObj).getReturnType() == returnType) {
                Class[] params = ((Method)methodObj).getParameterTypes();
                if (params.length == paramCount) {
                    for (int j = 0; j < paramCount; j ++) {
                        if (params[j] != paramTypes[j]) {
                            continue methodLoop;
                        }
                    }
                    return (Method)methodObj;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class classObj, String fieldName, Class type) {
        Field[] list = classObj.getDeclaredFields();
        Object fieldObj = null;
        for (int i = 0; i < list.length; i ++) {
            fieldObj = list[i];
            if (((Field)fieldObj).getName().equals(fieldName) && ((Field)fieldObj).getType() == type) {
                return (Field)fieldObj;
            }
        }
        return null;
    }

    private static Method findMethodDeep(Class classObj, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method dm = null;
        if ((dm = findDeclaredMethod(classObj, methodName, returnType, paramCount, paramTypes)) != null) {
            return dm;
        }
        Class iface = classObj;
        Class[] list;
        if ((list = iface.getInterfaces()) != null) {
            for (int i = 0; i < list.length; i ++) {
                dm = findMethodDeep(list[i], methodName, returnType, paramCount, paramTypes);
                if (dm != null) {
                    return dm;
                }
            }
        }
        return null;
    }

    private static Field findFieldDeep(Class classObj, String fieldName, Class type) {
        Field dm;
        if ((dm = findDeclaredField(classObj, fieldName, type)) != null) {
            return dm;
        }
        Class iface = classObj;
        Class[] list;
        if ((list = iface.getInterfaces()) != null) {
            for (int i = 0; i < list.length; i ++) {
                dm = findFieldDeep(list[i], fieldName, type);
                if (dm != null) {
                    return dm;
                }
            }
        }
        return null;
    }

    private static final String[] decodedStrings;

    private static final Object[] linkCache = new Object[5];

    static {
        decodedStrings = new String[5];
        initStringCache();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void onToggle(boolean state, boolean isUser) {
        if (state || !(pathRenderer instanceof DefaultRenderer)) {
            super.onToggle(state, isUser);
            suspended = false;
            if (state) {
                this.keysHeld = false;
            } else {
                resetPath();
            }
        } else {
            suspended = !suspended;
        }
    }

    @Override
    public void onPostTick() {
        if (!keysHeld || sneakSetting.getCurrent()) {
            return;
        }
        keysHeld = false;
        Settings.getGameSettings().keyJump().setPressed(false);
    }

    private static void initStringCache() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    @MethodHint
    public void onTick(WorldLoadEvent event) {
        TextField2 player = event.getPlayer();
        BodyHandle world = event.getWorld();
        if (!player.isPresent() || !world.isPresent()) {
            resetPath();
            return;
        }

        if (suspended || stateHandler.isBlocked(this)) {
            resetPath();
            return;
        }

        if (!stateHandler.checkWrite(this) && !stateHandler.checkAccess(this, this.flightSetting.getCurrent().booleanValue())) {
            return;
        }

        if (targetIndex == -1 || !isSlotUsable(player, world, targetIndex)) {
            targetIndex = findBestSlot(player, world);
        }

        if (targetIndex != -1 && !suspended && pathNodes.isEmpty()) {
            planRoute(player, world);
        }

        if (targetIndex == -1 || pathNodes.isEmpty() || suspended) {
            boolean hasNodes = !pathNodes.isEmpty();
            String message;
            if (targetIndex != -1) {
                message = siteString9(8444, 285170505986571L);
            } else if (hasNodes) {
                message = siteString7(8442, 285170505986571L);
            } else {
                message = siteString8(8443, 285170505986571L);
            }
            AppController.current.getNotifier().show(siteString10(8445, 285170505986571L), message, AlertKind.WARNING, 2000L);
            resetPath();
            return;
        }

        BlockPos3 targetPos = pathNodes.get(0).pos;

        if (!PathUtil.canReach(world, player, targetPos)) {
            resetPath();
            AppController.current.getNotifier().show(siteString0(8435, 285170505986571L), siteString1(8436, 285170505986571L), AlertKind.WARNING, 2000L);

            return;
        }


        player.getInventory().setSelectedSlot(targetIndex);

        boolean inside = BlockCollisions.isStandingIn(player, targetPos);
        if (!inside) {
            double pX = targetPos.getX() + 0.5;
            double pZ = targetPos.getZ() + 0.5;
            // Too far from the center of the first node
            double distToCenter = player.distanceTo(pX, player.getFeetY(), pZ);
            if (distToCenter > 1.75) {
                resetPath();
                return;
            }

            pathingController.hold(this);
            if (activeMarker == null) {
                activeMarker = new PathMarker(pX, pZ);
                activeMarker.setSpeed(0.075);
                activeMarker.setVisible(false);
                PathMarker.MARKERS.add(activeMarker);
            }
        } else {
            if (this.autoJumpSetting.getCurrent() && !this.keysHeld) {
                Settings.getGameSettings().keyJump().setPressed(true);
                this.keysHeld = true;
            }

            // Remove marker when reached
            clearMarker();
        }

        // Expand nodes that have no candidates yet
        int alignStuck = 0;
        for (int i = pathNodes.size() - 1; i >= 0; i--) {
            PathNode node = pathNodes.get(i);
            if (!node.candidates.isEmpty() || node.phase != 0) continue;

            expandStep(targetPos, node, player, world);
            if (node.candidates.isEmpty() && node.isTall()) alignStuck++;
        }

        double eyeHeight = (Config3.getCachedValue() > 13 ? player.getEyeHeight() : 0.0);
        Vec32 eyePos = Vec32.of(player.getPosX(), player.getPosY() + eyeHeight, player.getPosZ());
        currentTarget = null;
        int totalRemaining = 0;

        // Find the first reachable target, dropping rejected candidates
        for (int i = pathNodes.size() - 1; i >= 0; i--) {
            PathNode node = pathNodes.get(i);
            if (node.candidates.isEmpty() || currentTarget != null) continue;

            ArrayList<ItemBag> bags = node.candidates;
            int nodeFallback = 0;
            bagLoop:
            while (!bags.isEmpty()) {
                Vector<Item> bag = bags.get(0).items;
                while (true) {
                    if (!bag.isEmpty()) {
                        Item item = bag.firstElement();
                        if (item == null) continue;

                        BlockPos3 itemPos = item.getBlockPos();
                        RemoteHandle b = world.createSample(itemPos.getX(), itemPos.getY(), itemPos.getZ());

                        if (!BlockCollisions.isPassable(b)) {
                            bag.removeElementAt(0);
                            continue;
                        }

                        if (PathUtil.canReach(world, player, itemPos)) {
                            Vec32 hit = PathUtil.findHitVector(player, world, eyePos, item);
                            if (hit != null) {
                                double ax = node.pos.getX(), ay = node.pos.getY(), az = node.pos.getZ();
                                double bx = node.pos.getX() + 1;
                                int by = node.pos.getY();
                                int height = node.isTall() ? 2 : 1;
                                BoundingBox stepBB = BoundingBox.create(ax, ay, az, bx, by + height, node.pos.getZ() + 1).expand(1.0, 1.0, 1.0);

                                // Check if reachable
                                if (PathUtil.isVisible(world, player, stepBB, eyePos, hit)) {
                                    // Valid target!
                                    currentTarget = item;
                                    currentTarget.target = hit;
                                    break;
                                }
                            }
                        }

                        if (node.phase == 0) nodeFallback++; else totalRemaining++;
                        bags.remove(0);
                    }

                    if (currentTarget != null) break;
                    if (bags.isEmpty() || nodeFallback != 0) {
                        continue bagLoop;
                    }
                    bags.remove(0);
                    node.phase = -1;
                    continue bagLoop;
                }
                break;
            }

            if (nodeFallback <= 0 || currentTarget != null) continue;
            if (!node.candidates.isEmpty()) continue;
            if (node.phase != 0) continue;
            // Rebuild this node's candidates and visit it again
            expandStep(targetPos, node, player, world);
            node.phase++;
            i++;
        }

        if (currentTarget != null) {
            BlockPos3 targetBlockPos = currentTarget.getBlockPos();
            boolean alignedWithCurrent = inside || !BlockCollisions.isStandingIn(player, targetBlockPos);
            boolean shouldDip = alignedWithCurrent && isTargetAligned();

            if (!shouldDip) {
                if (pathRenderer == null) {
                    if (flightSetting.getCurrent()) {
                        pathRenderer = new DefaultRenderer();
                    } else {
                        pathRenderer = new TargetRotation(currentTarget.target);
                    }
                }
                pathRenderer.setDuration(0.0f);
                pathRenderer.setTracking(true);
                pathRenderer.setLocked(true);
                pathRenderer.setSmooth(true);
                pathRenderer.setAcceleration(true);
                pathRenderer.setSpeed(speedSlider.getValue().floatValue());
                pathRenderer.setJitter(false);
                if (pathRenderer instanceof TargetRotation) {
                    ((TargetRotation) pathRenderer).setPrecise(false);
                }

                if (walkTimer.hasElapsed((long) rangeSlider.randomValue() / 2L)) {
                    if (pathRenderer instanceof TargetRotation) {
                        ((TargetRotation)pathRenderer).setTarget(currentTarget.target);
                    } else {
                        if (pathRenderer instanceof DefaultRenderer) {
                            ((DefaultRenderer)pathRenderer).setTargetPosition(currentTarget.target);
                        }
                    }
                } else {
                    pathRenderer.setDelta(-999.0F, -999.0F); // Reset delta
                }

                CameraSettings.INSTANCE.apply(pathRenderer);
                return;
            }

            if (pathRenderer != null) {
                if (pathRenderer instanceof TargetRotation) {
                    CameraSettings.INSTANCE.release(pathRenderer);
                } else {
                    pathRenderer.setDelta(-999.0F, -999.0F);
                }
            }

            if (jumpTimer.hasElapsed((long) rangeSlider.randomValue())) {
                KeyBind ftb = Settings.getGameSettings().attackBinding();
                if (ftb.isPressed() || ftb.isDown()) {
                    KeyBind.setKeyState(ftb, false);
                }
                Settings.getGameSettings().keyUse().click(1);
                jumpTimer.reset();
                walkTimer.reset();
            }
            return;
        }

        resetPath();

        if (totalRemaining > 0) {
            AppController.current.getNotifier().show(siteString2(8437, 285170505986571L), siteString3(8438, 285170505986571L) + totalRemaining + siteString4(8439, 285170505986571L), AlertKind.WARNING, 2000L);
            return;
        }
        if (alignStuck > 0) {
            AppController.current.getNotifier().show(siteString5(8440, 285170505986571L), siteString6(8441, 285170505986571L), AlertKind.WARNING, 2000L);
        }
    }

    private void resetPath() {
        if (allowJumpSetting.getCurrent() && heldSlot != -1) {
            TextField2 player = Settings.getPlayer();
            if (player.isPresent() && heldSlot != player.getInventory().getSelectedSlot()) {
                player.getInventory().setSelectedSlot(heldSlot);
            }
            heldSlot = -1;
        }
        currentTarget = null;
        targetIndex = -1;
        pathNodes.removeIf(PathNode::isDone);
        clearMarker();
        stopMovement();
        if (!isEnabled()) return;
        if (suspended) return;
        super.setEnabled(false);
    }

    private void clearMarker() {
        if (activeMarker != null) {
            pathingController.release(this);
            PathMarker.MARKERS.remove(activeMarker);
            activeMarker = null;
        }
    }

    private boolean isTargetAligned() {
        if (currentTarget == null) return false;
        HitResult hr = CameraSettings.INSTANCE.getHitResult();
        boolean blockHit = false;
        if (!hr.isBlockHit()) return false;

        if (Config3.getCachedValue() > 13) {
            BlockPos expectedBlockPos = PackedPosition.of(currentTarget.pos.getX(), currentTarget.pos.getY(), currentTarget.pos.getZ());
            blockHit = hr.getBlockPos().equals(expectedBlockPos);
        } else {
            for (;;) {
                if (hr.getBlockX() != currentTarget.pos.getX()) break;
                if (hr.getBlockY() != currentTarget.pos.getY()) break;
                if (hr.getBlockZ() != currentTarget.pos.getZ()) break;
                blockHit = true;
                break;
            }
        }

        if (!blockHit) return false;

        if (!currentTarget.placing) return true;

        // Placement targets also need a matching side and hit vector
        Direction2 f = currentTarget.dir;
        boolean facingMatched = f == null;
        if (f != null) {
           if (f.getKind() == hr.getSide()) {
               if (currentTarget.target.distanceTo(hr.getHitVec()) <= 0.3) {
                   facingMatched = true;
               }
           }
        }
        return facingMatched;
    }

    private boolean isSlotUsable(TextField2 player, BodyHandle world, int slot) {
        if (!player.isPresent() || !world.isPresent()) return false;
        ValueHandle stack = player.getInventory().getStack(slot);
        if (stack.isEmpty() || stack.getType().isEmptyValue() || stack.getCount() <= 0) return false;

        return isAcceptableItem(stack);
    }

    private boolean isAcceptableItem(ValueHandle stack) {
        if (stack.isEmpty() || stack.getType().isEmptyValue()) return false;
        if (!stack.getType().isOf(Constants.blockTag)) return false;
        return !avoidHazards.getCurrent() || itemFilter.noRuleMatches(stack);
    }

    /**
     * Finds the best slot index based on preference.
     */
    private int findBestSlot(TextField2 player, BodyHandle world) {
        if (!player.isPresent() || !world.isPresent()) return -1;

        int bestSlot = -1;
        int bestPref = Integer.MAX_VALUE;
        int bestCount = 0;

        for (int i = 0; i < 9; i++) {
            if (!isSlotUsable(player, world, i)) continue;
            ValueHandle stack = player.getInventory().getStack(i);

            int pref = findPreferredIndex(stack);
            int count = stack.getCount();

            if (pref < bestPref && count >= bestCount) {
                bestPref = pref;
                bestCount = count;
                bestSlot = i;
            }
        }

        return bestSlot;
    }

    private int findPreferredIndex(ValueHandle stack) {
        if (stack.isEmpty() || stack.getType().isEmptyValue()) return Integer.MAX_VALUE;

        int index = preferredNames.size();
        for (int j = 0; j < preferredNames.size(); j++) {
            if (stack.getName().contains(preferredNames.get(j))) {
                index = j;
                break;
            }
        }
        return index;
    }

    private void planRoute(TextField2 player, BodyHandle world) {
        if (!pathNodes.isEmpty()) return;
        Filter2 filter = new Filter2(this, world);

        if (!isSafeToStand(player, world)) {
            return;
        }

        TaggedPoint start = findBestStart(player, world);
        BlockPos3 curPos = start.toBlockPos();
        int startIdx = start.getTag();
        PathNode startNode = new PathNode(curPos, null);

        if (reverseSetting.getCurrent() && startIdx != 0) {
            TaggedPoint safeEnd = findNearestSafeSpot(world, curPos);
            if (safeEnd != null) {
                Stack<PathNode> path = buildRoute(curPos, safeEnd.getColorValue(), world, filter);
                if (path != null && !path.isEmpty()) {
                    Collections.reverse(path);
                    pathNodes.addAll(path);
                }
            }
        }

        if (pathNodes.isEmpty()) pathNodes.add(startNode);

        boolean isAtFeet = curPos.getY() == MathUtil.floor(player.getFeetY());

        // Add a node above each tall node
        ArrayList<PathNode> headsToAdd = new ArrayList<>();
        for (PathNode basePos : pathNodes) {
            if (basePos.isTall()) {
                headsToAdd.add(new PathNode(basePos.altPos.plus(0, 1, 0)));
            }
        }
        if (isAtFeet) {
            pathNodes.addAll(headsToAdd);
        } else {
            pathNodes.addAll(0, headsToAdd);
        }
    }

    private void expandStep(BlockPos3 origin, PathNode node, TextField2 player, BodyHandle world) {
        if (node == null) return;
        if (node.candidates != null && !node.candidates.isEmpty()) return;

        int facing = Direction2.fromAngle(player.getYaw()).getIndex();
        if (node.exitDir != null) {
            Direction2 exitDirection = node.exitDir;
            if (exitDirection.getIndex() != -1) {
                facing = exitDirection.getNeighbor().getIndex();
            }
        }

        HashSet<BlockPos3> reserved = new HashSet<>();
        HashSet<BlockPos3> occupied = new HashSet<>();
        for (int i = pathNodes.size() - 1; i >= 0; i--) {
            PathNode other = pathNodes.get(i);
            if (other.isTall()) {
                occupied.add(other.pos);
                occupied.add(other.altPos);
            }
            for (ItemBag bag : other.candidates) {
                for (Item item : bag.items) {
                    if (item == null) continue;
                    reserved.add(item.getBlockPos());
                }
            }
        }

        BlockPos3 base = node.pos;
        BlockPos3 upper = node.altPos;
        Direction2 entry = node.entryDir;
        Direction2 exit = node.exitDir;
        PlacementFilter filter = new PlacementFilter(this, occupied, node, world, player, reserved);
        boolean climbing = !node.isTall() && base.getY() > player.getFeetY();

        if (!climbing) {
            for (int i = 0; i < 4; i++) {
                Direction2 direction = quadrants[(facing + i) % 4];
                if (entry != null && direction.getKind() == entry.getKind()) continue;
                if (exit != null && direction.getKind() == exit.getKind()) continue;

                BlockPos3 lowerSide = base.translate(direction);
                RemoteHandle lowerBlock = world.createSample(lowerSide.getX(), lowerSide.getY(), lowerSide.getZ());
                boolean lowerCovered = reserved.contains(lowerSide) || node.hasLowerSide(direction) || BlockCollisions.isFullCube(lowerBlock);

                boolean upperCovered = true;
                if (node.isTall()) {
                    BlockPos3 upperSide = upper.translate(direction);
                    RemoteHandle upperBlock = world.createSample(upperSide.getX(), upperSide.getY(), upperSide.getZ());
                    upperCovered = reserved.contains(upperSide) || node.hasUpperSide(direction) || BlockCollisions.isFullCube(upperBlock);
                }

                if (lowerCovered && upperCovered) continue;

                BlockPos3 support = lowerCovered ? upper : base;
                double eyeHeight = Config3.getCachedValue() > 13 ? player.getEyeHeight() : 0.0;
                Vec32 eyePos = Vec32.of(origin.getX() + 0.5F, player.getPosY() + eyeHeight, origin.getZ() + 0.5F);
                Vector<Item> placements = PathUtil.findPlacements(origin, eyePos, player, world, support.translate(direction), direction, direction, filter, 0);

                if (placements != null && !placements.isEmpty()) {
                    if (!lowerCovered && !upperCovered) {
                        Item extra = new Item(base.translate(direction), pathDirections[1]);
                        extra.index = placements.size();
                        placements.add(extra);
                    }
                } else {
                    if (lowerCovered) continue;
                    if (!upperCovered) {
                        placements = PathUtil.findPlacements(origin, eyePos, player, world, upper.translate(direction), direction, direction, filter, 0);
                        if (placements == null || placements.isEmpty()) continue;
                    }
                }

                if (placements == null || placements.isEmpty()) continue;
                node.candidates.add(new ItemBag(direction, placements));
            }

            int playerFacing = Direction2.fromAngle(player.getYaw()).getIndex();
            node.candidates.sort((first, second) -> {
                int firstDistance = Math.abs(playerFacing - first.direction.getKind());
                return Integer.compare(Math.abs(playerFacing - second.direction.getKind()), firstDistance);
            });
        } else {
            Direction2 up = Direction2.ofKind(1);
            RemoteHandle block = world.createSample(base.getX(), base.getY(), base.getZ());
            boolean blocked = !BlockCollisions.isPassable(block);
            if (blocked) return;

            double eyeHeight = Config3.getCachedValue() > 13 ? player.getEyeHeight() : 0.0;
            Vector<Item> placements = PathUtil.findPlacements(origin, Vec32.of(origin.getX() + 0.5F, player.getPosY() + eyeHeight, origin.getZ() + 0.5F), player, world, base, up, up.getNeighbor(), filter, 0);
            if (placements == null || placements.isEmpty()) return;
            node.candidates.add(new ItemBag(up, placements));
        }
    }

    private void stopMovement() {
        if (pathRenderer != null) {
            pathRenderer.setAcceleration(true);
            pathRenderer.setJitter(false);
            pathRenderer.setSmooth(true);
            pathRenderer.setSpeed(6f);
            CameraSettings.INSTANCE.release(pathRenderer);
        }

        if (CameraSettings.INSTANCE.getActive() != null && CameraSettings.INSTANCE.getActive() == pathRenderer) {
            if (pathRenderer == null || pathRenderer.isActive()) return;
            if (!pathRenderer.isFinished()) return;
        }
        pathRenderer = null;
        stateHandler.checkExecute(this);
        if (!suspended) return;

        suspended = false;
        super.onToggle(false, true);
    }

    private TaggedPoint findNearestSafeSpot(BodyHandle world, BlockPos3 curPos) {
        TaggedPoint closestPos = null;
        double closestDist = Double.MAX_VALUE;

        int pX = curPos.getX(), pY = curPos.getY(), pZ = curPos.getZ();

        int range = 10;

        for (int x = -range; x < range; x++) {
            for (int z = -range; z < range; z++) {
                for (int y = -3; y < 3; y++) {
                    int curX = pX + x, curY = pY + y, curZ = pZ + z;
                    double dist = Math.sqrt(Math.pow(curX - pX,2) + Math.pow(curZ - pZ, 2));

                    if (BlockCollisions.matchesPattern(world.createSample(curX, curY, curZ)) && dist < closestDist) {
                        double angle = Math.atan2(curZ - pZ, curX - pX);
                        angle = Math.toDegrees(angle) - 90;
                        Direction2 dir = Direction2.fromAngle(angle);
                        closestDist = dist;
                        closestPos = new TaggedPoint(curX, curY, curZ, dir.getKind());
                    }
                }
            }
        }

        return closestPos;
    }

    private TaggedPoint findBestStart(TextField2 e, BodyHandle world) {
        TaggedPoint prevPos = null;
        double closestDist = Double.MAX_VALUE;
        TaggedPoint posZero = new TaggedPoint(e.getPosX(), e.getBoundingBox().getMinY(), e.getPosZ(), 0);
        Stack<PathNode> emptyRenderPos = new Stack<>();
        int pY = 0;
        while (pY > -2) {
            BlockPos4 posOne = posZero.offset(0, pY, 0);
            for (int i = 0; i < 4; i++) {
                int index = (Direction2.fromAngle(e.getYaw()).getIndex() + i) % 4;
                Direction2 direction = quadrants[index];
                BlockPos4 posTwo = posOne.translate(direction);
                RemoteHandle block = world.createSample(posTwo.getX(), posTwo.getY(), posTwo.getZ());

                if (BlockCollisions.isAirBlock(block) && BlockCollisions.isFullCube(world.createSample(posTwo.getX(), posTwo.getY() - 1, posTwo.getZ()))) {
                    // Test the neighbours at the side
                    int[] candidates = sideOffsetsFor(direction);
                    if (candidates != null) {
                        for (int candidate : candidates) {
                            BlockPos4 neighbor = posTwo.translate(Direction2.ofKind(candidate));
                            if (BlockCollisions.isFullCube(world.createSample(neighbor.getX(), neighbor.getY(), neighbor.getZ()))) {
                                emptyRenderPos.clear();
                                emptyRenderPos.push(new PathNode(posTwo.toBlockPos(), direction));

                                double centerDist = countPenalties(world, emptyRenderPos);
                                if (centerDist < closestDist) {
                                    closestDist = centerDist;
                                    prevPos = new TaggedPoint(posTwo, candidate);
                                }
                            }
                        }
                    }
                    continue;
                }
                if (BlockCollisions.isFullCube(block)) {
                    double centerDist = countPenalties(world, emptyRenderPos);
                    if (centerDist < closestDist) {
                        closestDist = centerDist;
                        prevPos = new TaggedPoint(posZero, direction.getKind());
                    }
                }
            }

            pY--;
        }

        if (prevPos == null) {
            prevPos = posZero;
        }

        return prevPos;
    }

    private int[] sideOffsetsFor(Direction2 direction) {
        return sideOffsets[direction.getKind()];
    }

    private Stack<PathNode> buildRoute(BlockPos3 pos, Direction2 dirA, BodyHandle world, PathOptions filter) {
        Stack<PathNode> bestPath = null;
        int bestScore = Integer.MAX_VALUE;

        for (int i = 0; i < 4; i++) {
            int index = (dirA.getIndex() + i) % 4;
            Direction2 nDir = quadrants[index];
            if (nDir.equals(dirA.getNeighbor())) continue;

            Stack<PathNode> result = PathUtil.findRoute(pos, null, nDir, filter, 0);
            if (result == null || result.isEmpty()) continue;

            int score = countPenalties(world, result);

            if (bestPath == null || score < bestScore) {
                bestPath = result;
                bestScore = score;
            }
        }

        if (bestPath == null || bestPath.isEmpty()) return bestPath;

        // Walk back from the end and adjust each tall, flat, tall triple
        for (int i = bestPath.size() - 1; i >= 2; i--) {
            PathNode posA = bestPath.get(i);
            PathNode posB = bestPath.get(i - 1);
            PathNode posC = bestPath.get(i - 2);
            if (!posA.isTall() || posB.isTall() || !posC.isTall()) continue;

            posA.setPrevious(posB.exitDir);
            posC.setNext(posC.entryDir);
        }

        return bestPath;
    }

    private int countTargets(BodyHandle world, Vector<Item> stack) {
        return stack.size();
    }

    private int countPenalties(BodyHandle world, Vector<PathNode> stack) {
        int total = stack.size();
        for (PathNode node : stack) {
            for (Direction2 direction : quadrants) {
                // Skip the node's own entry and exit directions
                if (node.exitDir != null && node.exitDir.getKind() == direction.getKind()) continue;
                if (node.entryDir != null && node.entryDir.getKind() == direction.getKind()) continue;

                if (node.isTall()) {
                    if (!node.hasUpperSide(direction)) {
                        BlockPos3 hPos = node.altPos.translate(direction);
                        RemoteHandle block = world.createSample(hPos.getX(), hPos.getY(), hPos.getZ());
                        if (BlockCollisions.isPassable(block)) total ++;
                    }

                    BlockPos3 bPos = node.altPos;
                    RemoteHandle block = world.createSample(bPos.getX(), bPos.getY(), bPos.getZ());
                    if (!BlockCollisions.isPassable(block) && !BlockCollisions.matchesPattern(block)) {
                        total ++;
                    }
                }

                BlockPos3 fPos = node.pos;
                RemoteHandle block = world.createSample(fPos.getX(), fPos.getY(), fPos.getZ());
                if (!BlockCollisions.isPassable(block) && !BlockCollisions.matchesPattern(block)) {
                    total ++;
                }

                if (!node.hasLowerSide(direction)) {
                    BlockPos3 sidePos = node.pos.translate(direction);
                    RemoteHandle sideBlock = world.createSample(sidePos.getX(), sidePos.getY(), sidePos.getZ());
                    if (BlockCollisions.isPassable(sideBlock)) total ++;
                }
            }
        }

        return total;
    }


    @MethodHint
    public void onEvent(RenderEvent2 event) {
    }

    private void drawFilledBox(BoundingBox box, Color color, Color highlight, int side) {
        GL11.glBegin(7);
        if (side == 0) {
            GL11.glColor4f(highlight.getRed() / 255.0F, highlight.getGreen() / 255.0F, highlight.getBlue() / 255.0F, highlight.getAlpha() / 255.0F);
        } else {
            GL11.glColor4f(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
        }
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        if (side == 1) {
            GL11.glColor4f(highlight.getRed() / 255.0F, highlight.getGreen() / 255.0F, highlight.getBlue() / 255.0F, highlight.getAlpha() / 255.0F);
        } else {
            GL11.glColor4f(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
        }
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        if (side == 2) {
            GL11.glColor4f(highlight.getRed() / 255.0F, highlight.getGreen() / 255.0F, highlight.getBlue() / 255.0F, highlight.getAlpha() / 255.0F);
        } else {
            GL11.glColor4f(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
        }
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        if (side == 5) {
            GL11.glColor4f(highlight.getRed() / 255.0F, highlight.getGreen() / 255.0F, highlight.getBlue() / 255.0F, highlight.getAlpha() / 255.0F);
        } else {
            GL11.glColor4f(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
        }
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        if (side == 3) {
            GL11.glColor4f(highlight.getRed() / 255.0F, highlight.getGreen() / 255.0F, highlight.getBlue() / 255.0F, highlight.getAlpha() / 255.0F);
        } else {
            GL11.glColor4f(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
        }
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        if (side == 4) {
            GL11.glColor4f(highlight.getRed() / 255.0F, highlight.getGreen() / 255.0F, highlight.getBlue() / 255.0F, highlight.getAlpha() / 255.0F);
        } else {
            GL11.glColor4f(color.getRed() / 255.0F, color.getGreen() / 255.0F, color.getBlue() / 255.0F, color.getAlpha() / 255.0F);
        }
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glEnd();
    }

    private void drawOutline(BoundingBox box) {
        GL11.glBegin(1);
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMinY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMinZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMaxX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMaxZ());
        GL11.glVertex3d(box.getMinX(), box.getMaxY(), box.getMinZ());
        GL11.glEnd();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String token, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, cs, token, type);
            cs.setTarget(MethodHandles.explicitCastArguments(target, type));
        } catch (Exception e) {
            throw new RuntimeException((((("" + " : ") + token) + " : ") + type.toString()), e);
        }
        return cs;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, MethodHandles.lookup().findStatic(PathfinderModule.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(0, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });

    }

    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String token, MethodType type, Object[] args) {
        try {
            long methodId = ((Long)args[args.length - 1]);
            MethodHandle mh = resolveHandle(caller, cs, token, type, methodId);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable $ex) {
            throw rethrowUnchecked($ex);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String token, MethodType type, long methodId_start) {
        char tag = token.charAt(0);
        Method refMethod = null;
        Field refField = null;
        Object result = null;
        try {
            if (tag == 'ð' || tag == 'ñ' || tag == 'Ú' || tag == '¥') {
                refField = resolveField(methodId_start);
                Class fieldOwner = refField.getDeclaringClass();
                String fieldName = refField.getName();
                Class fieldDesc = refField.getType();
                if (tag == 'ð') {
                    result = caller.findGetter(fieldOwner, fieldName, fieldDesc);
                } else if (tag == 'ñ') {
                    result = caller.findSetter(fieldOwner, fieldName, fieldDesc);
                } else if (tag == 'Ú') {
                    result = caller.findStaticGetter(fieldOwner, fieldName, fieldDesc);
                } else {
                    result = caller.findStaticSetter(fieldOwner, fieldName, fieldDesc);
                }
            } else {
                refMethod = resolveMethod(methodId_start);
                Class methodOwner = refMethod.getDeclaringClass();
                String methodName = refMethod.getName();
                MethodType methodDesc = MethodType.methodType(refMethod.getReturnType(), refMethod.getParameterTypes());
                if (tag == '¤') {
                    result = caller.findVirtual(methodOwner, methodName, methodDesc);
                } else if (tag == 'û') {
                    result = caller.findStatic(methodOwner, methodName, methodDesc);
                } else {
                    result = caller.findSpecial(methodOwner, methodName, methodDesc, methodOwner);
                }
            }
            return MethodHandles.dropArguments((MethodHandle) result, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sbexc = new StringBuilder();
            sbexc.append(e.getClass().getName()).append(" : ")
                .append(refField != null ? refField.toString() : refMethod != null ? refMethod.toString() : " null ")
                .append(" : ").append(e.toString());
            throw new RuntimeException(sbexc.toString());
        }
    }

    private static String siteString(int cell, int salt, long packed) {
        CallSiteCache linked = CallSiteCache.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(cell, CallSiteCache.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String siteString0(int salt, long packed) {
        return siteString(1, salt, packed);
    }

    private static String siteString1(int salt, long packed) {
        return siteString(3, salt, packed);
    }

    private static String siteString2(int salt, long packed) {
        return siteString(4, salt, packed);
    }

    private static String siteString3(int salt, long packed) {
        return siteString(5, salt, packed);
    }

    private static String siteString4(int salt, long packed) {
        return siteString(6, salt, packed);
    }

    private static String siteString5(int salt, long packed) {
        return siteString(7, salt, packed);
    }

    private static String siteString6(int salt, long packed) {
        return siteString(8, salt, packed);
    }

    private static String siteString7(int salt, long packed) {
        return siteString(9, salt, packed);
    }

    private static String siteString8(int salt, long packed) {
        return siteString(10, salt, packed);
    }

    private static String siteString9(int salt, long packed) {
        return siteString(11, salt, packed);
    }

    private static String siteString10(int salt, long packed) {
        return siteString(12, salt, packed);
    }

    private static String siteString11(int salt, long packed) {
        return siteString(13, salt, packed);
    }

    private static String siteString12(int salt, long packed) {
        return siteString(14, salt, packed);
    }

    private static String siteString13(int salt, long packed) {
        return siteString(15, salt, packed);
    }

    private static String siteString14(int salt, long packed) {
        return siteString(16, salt, packed);
    }

    private static String siteString15(int salt, long packed) {
        return siteString(17, salt, packed);
    }

    private static String siteString16(int salt, long packed) {
        return siteString(18, salt, packed);
    }

    private static String siteString17(int salt, long packed) {
        return siteString(19, salt, packed);
    }

    private static String siteString18(int salt, long packed) {
        return siteString(20, salt, packed);
    }

    private static String siteString19(int salt, long packed) {
        return siteString(21, salt, packed);
    }

    private static String siteString20(int salt, long packed) {
        return siteString(22, salt, packed);
    }

    private static String siteString21(int salt, long packed) {
        return siteString(23, salt, packed);
    }

    private static String siteString22(int salt, long packed) {
        return siteString(24, salt, packed);
    }

    private static String siteString23(int salt, long packed) {
        return siteString(25, salt, packed);
    }

    private static String siteString24(int salt, long packed) {
        return siteString(26, salt, packed);
    }

    private static String siteString25(int salt, long packed) {
        return siteString(27, salt, packed);
    }

    private static String siteString26(int salt, long packed) {
        return siteString(28, salt, packed);
    }

    private static String siteString27(int salt, long packed) {
        return siteString(29, salt, packed);
    }

    private static String siteString28(int salt, long packed) {
        return siteString(30, salt, packed);
    }

    private static String siteString29(int salt, long packed) {
        return siteString(31, salt, packed);
    }

    private static String siteString30(int salt, long packed) {
        return siteString(32, salt, packed);
    }

    private static String siteString31(int salt, long packed) {
        return siteString(33, salt, packed);
    }

    private static String siteString32(int salt, long packed) {
        return siteString(34, salt, packed);
    }

    private static String siteString33(int salt, long packed) {
        return siteString(35, salt, packed);
    }

    private static String siteString34(int salt, long packed) {
        return siteString(36, salt, packed);
    }

    private static String siteString35(int salt, long packed) {
        return siteString(37, salt, packed);
    }

    private static String siteString36(int salt, long packed) {
        return siteString(38, salt, packed);
    }

    private static String siteString37(int salt, long packed) {
        return siteString(39, salt, packed);
    }

    private static String siteString38(int salt, long packed) {
        return siteString(40, salt, packed);
    }

    private static MethodHandle siteBootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(PathfinderModule.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(2, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class });

    }

    private static MethodType siteStringType() {
        return MethodType.methodType(String.class, new Class[] {Integer.TYPE, Long.TYPE });

    }

    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(41);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteCache(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object out = bsm.invokeWithArguments(args);
                if (!(out instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable $ex) {
                throw new BootstrapMethodError($ex);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable $ex) {
                throw new BootstrapMethodError($ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable $ex) throws T {
            throw (T)$ex;
        }
    }

    private final BooleanSetting flightSetting;

    private final BooleanSetting autoJumpSetting;

    private final BooleanSetting sneakSetting;

    private final BooleanSetting reverseSetting;

    private final RangeValue rangeSlider;

    private final DecimalValue speedSlider;

    private final BooleanSetting allowJumpSetting;

    private final BooleanSetting avoidHazards;

    private final RuleGroup itemFilter;

    private final ArrayList<String> preferredNames;

    private final PermissionChecker stateHandler;

    private final ResettableHandler pathingController;

    private final Timer jumpTimer;

    private final Timer walkTimer;

    private final ArrayList<PathNode> pathNodes;

    private final Direction2[] quadrants = Direction2.quadrantValues();

    private final Direction2[] pathDirections = Direction2.kindValues();

    private final int[][] sideOffsets = {};

    private PathMarker activeMarker;

    private boolean keysHeld;

    private int heldSlot;

    private Item currentTarget;

    private int targetIndex;

    private boolean suspended;

    private RotationController pathRenderer;

    public float getSpeedMultiplier(ValueHandle stack, BlockPos3 pos) {
        float multiplier = 1;

        if (stack.getType().isOf(Constants.TOOL)) {
            multiplier *= stack.sample(pos.getX(), pos.getY(), pos.getZ());
        }

        return multiplier;
    }

    public float getItemScore(TextField2 player, ValueHandle stack, BlockPos3 pos) {
        float score = getSpeedMultiplier(stack, pos);

        if (score > 1) {
            int modeBest = ModeAccessor.levelOf(ModeAccessor.fastMode(), stack);
            if (modeBest > 0 && stack.getType().isOf(Constants.TOOL)) {
                score += (float) (modeBest * modeBest + 1);
            }
        }

        if (player.hasEffect(EffectKeys.haste())) {
            score *= (1 + ((player.getEffect(EffectKeys.haste()).getAmplifier() + 1) * 0.2f));
        }

        if (player.hasEffect(EffectKeys.miningFatigue())) {
            float m = 1;
            switch (player.getEffect(EffectKeys.miningFatigue()).getAmplifier()) {
                case 0:
                    m = 0.3f;
                    break;
                case 1:
                    m = 0.09f;
                    break;
                case 2:
                    m = 0.0027f;
                    break;
                default:
                    m = 0.00081f;
                    break;
            }
            score *= m;
        }

        if (!player.isOnGround()) score /= 5;

        return score;
    }

    private float scoreCandidate(TextField2 player, BodyHandle world, BlockPos3 pos, ValueHandle stack) {
        RemoteHandle block = world.createSample(pos.getX(), pos.getY(), pos.getZ());
        float divisor = 1.0F;
        float speedMult = getItemScore(player, stack, pos);
        if (divisor < 0) return 0;

        if (!hasClearance(block, stack)) {
            return (speedMult / divisor) / 100;
        }

        return (speedMult / divisor) / 30;
    }

    private void estimateBreakTicks(TextField2 player, BodyHandle world, BlockPos3 pos) {
        int fewestTicks = Integer.MAX_VALUE;
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            float score = scoreCandidate(player, world, pos, inventory.getStack(slot));
            if (score == 0.0F) continue;
            int ticks = (int) (Math.floor(1.0 / score) + 1.0);
            if (ticks < fewestTicks) {
                fewestTicks = ticks;
            }
        }
    }

    public boolean hasClearance(RemoteHandle block, ValueHandle tool) {
        if (BlockCollisions.isSolid(block)) {
            return true;
        }

        return true;
    }

    private boolean isSafeToStand(TextField2 player, BodyHandle world) {
        RemoteHandle floorBlock = world.createSample(MathUtil.floor(player.getPosX()), MathUtil.floor(player.getBoundingBox().getMinY() - 1.0), MathUtil.floor(player.getPosZ()));
        return BlockCollisions.isFullSolid(floorBlock);
    }

    static int evaluateSteps(PathfinderModule listener, BodyHandle w, Vector nodes) {
        return listener.countPenalties(w, nodes);
    }

    static int evaluateRoute(PathfinderModule listener, BodyHandle w, Vector nodes) {
        return listener.countTargets(w, nodes);
    }

    public PathfinderModule() {
        super(Strings.get(8405), 8191953, ModuleCategory.swatchF, Strings.get(8406));
        this.flightSetting = BooleanSetting.create(this, siteString11(8407, 285170505986571L), false, siteString12(8408, 285170505986571L));
        this.autoJumpSetting = BooleanSetting.create(this, siteString13(8409, 285170505986571L), false, siteString14(8410, 285170505986571L));
        this.sneakSetting = BooleanSetting.create(this, siteString15(8411, 285170505986571L), true, siteString16(8412, 285170505986571L));
        this.reverseSetting = BooleanSetting.create(this, siteString17(8413, 285170505986571L), true, siteString18(8414, 285170505986571L));
        this.rangeSlider = RangeValue.create(this, siteString19(8415, 285170505986571L), siteString20(8416, 285170505986571L), siteString21(8417, 285170505986571L), 0.0, 0.0, 30.0, 250.0, 1.0, siteString22(8418, 285170505986571L));
        this.speedSlider = DecimalValue.withStepAndSuffix(this, siteString23(8419, 285170505986571L), siteString24(8420, 285170505986571L), "", 1.0, 12.0, 25.0, 0.1, siteString25(8421, 285170505986571L));
        this.allowJumpSetting = BooleanSetting.create(this, siteString26(8422, 285170505986571L), true, siteString27(8423, 285170505986571L));
        this.avoidHazards = BooleanSetting.create(this, siteString28(8424, 285170505986571L), true, siteString29(8425, 285170505986571L));
        this.itemFilter = RuleGroup.create(this, siteString30(8426, 285170505986571L), siteString31(8427, 285170505986571L), RuleGroup.RED, -1, FeatureFlag.standard);
        this.preferredNames = new ArrayList<>(Arrays.asList(new String[]{siteString32(8428, 285170505986571L), siteString33(8429, 285170505986571L), siteString34(8430, 285170505986571L), siteString35(8431, 285170505986571L), siteString36(8432, 285170505986571L), siteString37(8433, 285170505986571L), siteString38(8434, 285170505986571L)}));
        this.stateHandler = Handlers.checker;
        this.pathingController = Handlers.movement;
        this.jumpTimer = new Timer();
        this.walkTimer = new Timer();
        this.heldSlot = -1;
        this.targetIndex = -1;
        this.pathNodes = new ArrayList<>();
        this.avoidHazards.setChildren(new ConfigItem[]{this.itemFilter});
        this.autoJumpSetting.setChildren(new ConfigItem[]{this.sneakSetting});
        this.addSettings(this.speedSlider, this.rangeSlider, this.flightSetting, this.autoJumpSetting, this.sneakSetting, this.reverseSetting, this.allowJumpSetting, this.avoidHazards, this.itemFilter);
        this.stateHandler.setWeight(this, 9);
    }

}
