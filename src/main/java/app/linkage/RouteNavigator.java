package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RouteNavigator extends EventFilter<MovementState> {
    private final ToggleHolder2 leftSensorLink;
    private ArrayList<Integer> recentHeadings;
    private boolean inLane;
    private int holdCount;
    private boolean pendingRefresh;
    private Sequencer stepTimer;
    MovementModule mover;
    private boolean reversed;
    boolean active;
    private final DecimalValue stepCounter;
    ArrayList<Integer> sectorOrder;
    private ValueHandle lastRoute;
    private final ToggleHolder2 gpsLink;
    private double[] previousTarget;
    private double[] anchorPoint;
    private boolean rightSwitch;
    private boolean wasStuck;
    private final ToggleHolder2 rightSensorLink;
    private boolean needsReset;
    private int stableCount;
    private boolean trackPending;
    private int currentSector;
    private double[] candidatePoint;
    private boolean lastLeftFlag;
    private int holdLimit;
    float[] steeringAngles;
    MovementState drive;
    PathMarker trackedLine;
    private boolean wasDiverted;
    private boolean leftSwitch;
    private int targetSector;
    private boolean fresh;
    private Sequencer distanceTimer;

    private static final String[] stringCache;
    private static final Object[] lookupCache = new Object[5];

    static {
        stringCache = new String[5];
        initCache();
    }

    private static void initCache() {
        Object[] cache = lookupCache;
        cache[0] = "";
        cache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the cached entry selected by the key in place and returns its slot.
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (stringCache[index] != null) {
            return index;
        }
        Object cached = lookupCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int offset;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                offset = 62;
                break;
            case 1:
                offset = 51;
                break;
            case 2:
                offset = 39;
                break;
            case 3:
                offset = 28;
                break;
            case 4:
                offset = 20;
                break;
            case 5:
                offset = 13;
                break;
            case 6:
                offset = 40;
                break;
            case 7:
                offset = 53;
                break;
            case 8:
                offset = 16;
                break;
            case 9:
                offset = 44;
                break;
            case 10:
                offset = 32;
                break;
            case 11:
                offset = 35;
                break;
            case 12:
                offset = 61;
                break;
            case 13:
                offset = 23;
                break;
            case 14:
                offset = 14;
                break;
            case 15:
                offset = 43;
                break;
            case 16:
                offset = 29;
                break;
            case 17:
                offset = 63;
                break;
            case 18:
                offset = 46;
                break;
            case 19:
                offset = 37;
                break;
            case 20:
                offset = 59;
                break;
            case 21:
                offset = 19;
                break;
            case 22:
                offset = 0;
                break;
            case 23:
                offset = 17;
                break;
            case 24:
                offset = 6;
                break;
            case 25:
                offset = 10;
                break;
            case 26:
                offset = 15;
                break;
            case 27:
                offset = 12;
                break;
            case 28:
                offset = 50;
                break;
            case 29:
                offset = 21;
                break;
            case 30:
                offset = 41;
                break;
            case 31:
                offset = 25;
                break;
            case 32:
                offset = 54;
                break;
            case 33:
                offset = 42;
                break;
            case 34:
                offset = 11;
                break;
            case 35:
                offset = 38;
                break;
            case 36:
                offset = 1;
                break;
            case 37:
                offset = 4;
                break;
            case 38:
                offset = 48;
                break;
            case 39:
                offset = 5;
                break;
            case 40:
                offset = 3;
                break;
            case 41:
                offset = 24;
                break;
            case 42:
                offset = 2;
                break;
            case 43:
                offset = 8;
                break;
            case 44:
                offset = 22;
                break;
            case 45:
                offset = 56;
                break;
            case 46:
                offset = 55;
                break;
            case 47:
                offset = 45;
                break;
            case 48:
                offset = 60;
                break;
            case 49:
                offset = 9;
                break;
            case 50:
                offset = 30;
                break;
            case 51:
                offset = 27;
                break;
            case 52:
                offset = 34;
                break;
            case 53:
                offset = 31;
                break;
            case 54:
                offset = 18;
                break;
            case 55:
                offset = 7;
                break;
            case 56:
                offset = 58;
                break;
            case 57:
                offset = 36;
                break;
            case 58:
                offset = 47;
                break;
            case 59:
                offset = 26;
                break;
            case 60:
                offset = 52;
                break;
            case 61:
                offset = 49;
                break;
            case 62:
                offset = 33;
                break;
            default:
                offset = 57;
                break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value = mask[i % mask.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        stringCache[index] = new String(chars);
        return index;
    }

    private static Object linkAndInvoke(MethodHandles.Lookup caller, MutableCallSite csite, String name, MethodType type, Object[] args) {
        try {
            int n = args.length;
            long t = (long)args[n-1];
            MethodHandle mh = resolveHandle(caller, csite, name, type, t);
            csite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public RouteNavigator(MovementState ls, String name) {
        super(ls, name);
        this.stepCounter = DecimalValue.createWithSuffix(this, resolveSettingKey(4557, 325032259419546L), resolveSettingInfo(4558, 325032259419546L), "", 1.0, 2.0, 4.0, resolveSettingExtra(4559, 325032259419546L));
        this.drive = this.getParent();
        this.mover = new MovementModule(getParent(), resolveModuleKey(4560, 325032259419546L));
        this.trackedLine = null;
        this.currentSector = 0;
        this.stepTimer = new Sequencer();
        this.distanceTimer = new Sequencer();
        this.sectorOrder = new ArrayList<>(Arrays.asList(5, 4, 6, 1, 7, 2, 8, 3));
        this.leftSwitch = false;
        this.rightSwitch = false;
        this.wasStuck = false;
        this.wasDiverted = false;
        this.needsReset = false;
        this.lastLeftFlag = false;
        this.trackPending = false;
        this.pendingRefresh = false;
        this.recentHeadings = new ArrayList<>();
        this.fresh = true;

        this.gpsLink = GameClient.options().gpsLink();
        this.rightSensorLink = GameClient.options().rightSensorLink();
        this.leftSensorLink = GameClient.options().leftSensorLink();

        this.addSettings(new ConfigItem[]{this.stepCounter});

    }

    @MethodHint
    public void onTick(ProfileHook ev) {
        if (this.active) {
            this.mover.onMovement(ev);
        }
    }

    private void applyMove(LocalPlayer player) {
        if (GameClient.session().current() == null) {
            Clamp.reset();
        }
        boolean inside = isInsideSector(player, this.currentSector);
        boolean diagonal = this.currentSector < 5;
        if (!inside) this.stepTimer.reset();
        this.needsReset = inside;
        if (inside) {
            InputControl.setSail(this.gpsLink, false);
            InputControl.setSail(this.leftSensorLink, false);
            InputControl.setSail(this.rightSensorLink, false);
            if (!diagonal) {
                if (inLane) {
                    InputControl.setSail(rightSensorLink, false);
                } else {
                    InputControl.setSail(leftSensorLink, false);
                }
            }
            return;
        } else {
            InputControl.setSail(this.gpsLink, true);
            if (!diagonal) {
                if (inLane) {
                    InputControl.setSail(rightSensorLink, true);
                } else {
                    InputControl.setSail(leftSensorLink, true);
                }
            } else {
                InputControl.setSail(this.leftSensorLink, false);
                InputControl.setSail(this.rightSensorLink, false);
            }
        }

    }

    private static Field findField(Class argClass, String s, Class type) {
        Field result = findDeclaredField(argClass, s, type);
        if(result != null) return result;
        Class[] intfaces = argClass.getInterfaces();
        if(intfaces != null) {
            for (int i = 0; i < intfaces.length; ++i) {
                Field field = findField(intfaces[i], s, type);
                if(field != null) return field;
            }
        }
        return null;
    }

    @Override
    public void stop() {
        drive.clear();
        resetState();
    }
    private void updateTrack(float[] steering, float range1) {
        if (drive.rotation == null) {
            drive.rotation = new RotationController(steering[0], steering[1]);
            drive.rotation.setSpeed(Math.min(Math.max(2.0F, range1), 12.0F));
            drive.rotation.setLocked(true);
            drive.rotation.setDelay(0.0F);
            drive.rotation.setKeepYaw(true);
            drive.rotation.setKeepPitch(true);
            drive.rotation.setSmooth(true);
            CameraSettings.INSTANCE.setRotation(drive.rotation);
        } else {
            drive.rotation.setSpeed(Math.min(Math.max(2.0F, range1), 12.0F));
            drive.rotation.setTarget(steering[0], steering[1]);
        }

    }

    private void resetState() {
        this.active = true;
        this.anchorPoint = null;
        this.trackedLine = null;
        this.holdCount = 0;
        this.steeringAngles = null;
        this.leftSwitch = false;
        this.rightSwitch = false;
        this.wasStuck = false;
        this.wasDiverted = false;
        this.needsReset = true;
        this.currentSector = 0;
        this.targetSector = 0;
        this.recentHeadings = new ArrayList<>();
        this.holdLimit = 20;
        this.lastRoute = null;
        this.reversed = false;
        this.fresh = true;
        Handlers.controls.release(this);
        Handlers.input.restore();
    }
    public boolean hasReachedTarget(LocalPlayer player, int sector) {
        if (sector > 4) {
            double targetX = Geometry.getYaw();
            double[] bearings = getBearingsFor(sector);
            return drive.angleDifference(targetX, bearings[0]) <= drive.angleDifference(targetX, bearings[1]);
        } else {
            return !inLane;
        }
    }
    @MethodHint
    public void onPositionEvent(FlushOnFire ev) {
        if (GameClient.getPlayer().isNull()) {
            return;
        }
        if (this.active) {
            this.mover.onPreUpdate(ev);
        }
    }
    private static Method findMethod(Class cl, String methodName, Class retType, int paramType, Class[] ua) {
        Method result = findDeclaredMethod(cl, methodName, retType, paramType, ua);
        if(result != null) return result;
        Class[] interfaces = cl.getInterfaces();
        if(interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method method = findMethod(interfaces[i], methodName, retType, paramType, ua);
                if(method != null) return method;
            }
        }
        return null;
    }
    private static Method findDeclaredMethod(Class cl, String methodName, Class retType, int paramType, Class[] ua) {
        Method[] methods = cl.getDeclaredMethods();
        for(Method method : methods) {
            if(!method.getName().equals(methodName)) continue;
            if(method.getReturnType() != retType) continue;
            Class[] paramTypes = method.getParameterTypes();
            if(paramTypes.length != paramType) continue;
            boolean cont = false;
            for (int i = 0; i < paramType; ++i) {
                if(paramTypes[i] != ua[i]) {
                    cont = true;
                    break;
                }
            }
            if(cont) continue;
            return method;
        }
        return null;
    }
    private boolean updateHeading(LocalPlayer player) {
        double x = MathHelper.floor(player.posX());
        double z = MathHelper.floor(player.posZ());
        double y = this.drive.groundLevel(player);
        if (!this.drive.canUse(player.getHeldItem())) {
            this.candidatePoint = null;
            this.stableCount = 0;
            return true;
        } else {
            int heading = this.drive.detectSector();
            if (this.currentSector != 0 && heading != this.currentSector) {
                this.candidatePoint = null;
                this.stableCount = 0;
            }

            this.currentSector = heading;
            double[] pos = new double[]{x, y, z};
            double[] ahead = this.drive.shift(pos, 1, this.currentSector);
            double[] behind = this.drive.shift(pos, 2, this.currentSector);
            if (this.candidatePoint == null && player.isOnGround()) {
                if (this.drive.isSolid(pos)) {
                    this.candidatePoint = pos;
                    return true;
                }

                if (this.drive.isSolid(ahead)) {
                    this.candidatePoint = ahead;
                    return true;
                }

                if (this.drive.isSolid(behind)) {
                    this.candidatePoint = behind;
                    return true;
                }

                return true;
            } else if (this.candidatePoint == null) {
                return true;
            } else if (this.stableCount >= this.stepCounter.value().doubleValue()) {
                this.inLane = this.hasReachedTarget(player, this.currentSector);
                this.anchorPoint = this.offsetPoint(new double[]{this.candidatePoint[0], this.candidatePoint[2]}, this.currentSector, this.inLane);
                this.lastRoute = player.getHeldItem();
                if (!Presenter.isPressed(GameClient.options().modifierLink()) && !player.isFlying()) {
                    this.setTrack(this.anchorPoint, true, false, 40);
                    this.steeringAngles = this.computeWaypoint(player, this.inLane);
                    this.drive.rotateTo(this.steeringAngles, this.computeRadius(this.steeringAngles, 15));
                }

                this.stableCount = 0;
                this.candidatePoint = null;
                this.stepTimer.reset();
                return false;
            } else {
                if (!this.drive.isSolid(this.candidatePoint)) {
                    ++this.stableCount;
                    double[] probe = this.drive.shift(this.candidatePoint, 1, this.currentSector);
                    boolean blocked = this.drive.isSolid(probe);
                    if (blocked && this.stableCount < this.stepCounter.value().doubleValue()) {
                        this.candidatePoint = probe;
                        return true;
                    }

                    if (!blocked) {
                        this.candidatePoint = null;
                        this.stableCount = 0;
                    }
                } else if (this.drive.hasPassed(this.candidatePoint, pos, this.currentSector, this.stepCounter.value(), this.stableCount)) {
                    this.candidatePoint = null;
                    this.stableCount = 0;
                }

                return true;
            }
        }
    }

    private double[] offsetPoint(double[] base, int sector, boolean isLeft) {
        double radius = base[0];
        double angle = base[1];
        if (sector == 1) {
            if (isLeft) {
                radius  = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.65)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.35)))).doubleValue();
            } else {
                radius  = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.35)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.65)))).doubleValue();
            }
        } else if (sector == 2) {
            if (isLeft) {
                radius  = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.65)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.65)))).doubleValue();
            } else {
                radius  = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.35)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.35)))).doubleValue();
            }
        } else if (sector == 3) {
            if (isLeft) {
                radius  = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.35)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.65)))).doubleValue();
            } else {
                radius  = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.65)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.35)))).doubleValue();
            }
        } else if (sector == 4) {
            if (isLeft) {
                radius  = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.35)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.35)))).doubleValue();
            } else {
                radius  = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.65)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.65)))).doubleValue();
            }
        } else if (sector == 6) {
            if (isLeft) {
                radius = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.8)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.8)))).doubleValue();
            }else {
                radius = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.8)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.2)))).doubleValue();
            }
        } else if (sector == 8) {
            if (isLeft) {
                radius = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.2)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.2)))).doubleValue();
            }else {
                radius = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.2)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.8)))).doubleValue();
            }
        } else if (sector == 7) {
            if (isLeft) {
                radius = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.2)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.8)))).doubleValue();
            }else {
                radius = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.8)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.8)))).doubleValue();
            }
        } else if (sector == 5) {
            if (isLeft) {
                radius = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.8)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.2)))).doubleValue();
            }else {
                radius = (new BigDecimal(String.valueOf((MathHelper.floor(radius) + 0.2)))).doubleValue();
                angle = (new BigDecimal(String.valueOf((MathHelper.floor(angle) + 0.2)))).doubleValue();
            }
        }
        return new double[] { radius, angle };
    }
    public double[] getBearingsFor(int input) {
        if (input == 6) {
            return new double[]{135.0D, 45.0D};
        } else if (input == 8) {
            return new double[]{315.0D, 225.0D};
        } else if (input == 7) {
            return new double[]{225.0D, 135.0D};
        } else {
            return input == 5 ? new double[]{45.0D, 315.0D} : new double[0];
        }
    }
    private boolean isInsideSector(LocalPlayer player, int sector) {
        boolean isLeft = Presenter.isPressed(GameClient.options().modifierLink());
        if (sector > 4) {
            double x = player.posX();
            double z = player.posZ();
            this.lastLeftFlag = isLeft;
            if (sector == 6) {
                x += -0.15D;
                z = this.anchorPoint[1];
            } else if (sector == 8) {
                x -= -0.15D;
                z = this.anchorPoint[1];
            } else if (sector == 7) {
                x = this.anchorPoint[0];
                z += -0.15D;
            } else if (sector == 5) {
                x = this.anchorPoint[0];
                z -= -0.15D;
            }

            x = MathHelper.floor(x);
            double y = this.drive.groundLevel(player);
            z = MathHelper.floor(z);
            return this.drive.isWalkable(x, y, z);
        } else {
            double offset = -0.16D;
            this.lastLeftFlag = isLeft;
            BoundingBox box;
            if (Config3.getCachedValue() >= 15) {
                box = player.boundingBox();
            } else {
                box = player.boundingBox().copy();
            }
            BoundingBox box1 = box.expand(offset, 0.0D, offset).offset(player.motionX(), -1.0D, player.motionZ());
            return GameClient.getWorld().getCollisions(player, box1).size() == 0;
        }
    }

    @Override
    public void markDirty() {
        this.active = true;
    }

    private boolean isStuck() {
        boolean headingSpin = checkHeadingLock();
        boolean heldTooLong = tickHold();
        return headingSpin || heldTooLong;
    }
    private boolean tryRecover(LocalPlayer player) {
        if (!Handlers.checker.checkRead(drive)) {
            this.active = true;
            InputControl.refreshSails();
            return true;
        } else if (!this.ensureHeading(player)) {
            this.active = true;
            InputControl.resetSails();
            return true;
        } else if (Presenter.isPressed(this.gpsLink)) {
            if (!ClientState.isBusy()) {
                this.recentHeadings = this.drive.record(this.recentHeadings);
                if (this.drive.spread(this.recentHeadings) >= 10) {
                    InputControl.resetSails();
                    this.active = true;
                    return true;
                }
            }

            return false;
        } else if (player.isFlying() || this.isOffCourse(player)) {
            InputControl.resetSails();
            this.active = true;
            return true;
        } else {
            return false;
        }
    }
    public float signedArea(double[] a, double[] b, int sector) {
        double[] adjusted = this.drive.shift(new double[]{a[0], 0.0D, a[1]}, (int) (Geometry.angleBetween(a[0], 0.0D, a[1], b[0], 0.0D, b[1]) + this.drive.yawOffset(1)), sector);
        return (float)((adjusted[0] - a[0]) * (b[1] - a[1]) - (adjusted[2] - a[1]) * (b[0] - a[0]));
    }
    private void setTrackFull(double[] coords, boolean pending, boolean blocking, boolean oneShot, int ticks) {
        this.trackedLine = new PathMarker(coords[0], coords[1]);
        this.trackPending = pending;
        this.trackedLine.setBlocking(blocking);
        this.trackedLine.setOneShot(oneShot);
        PathMarker.MARKERS.add(this.trackedLine);
        this.holdCount = 0;
        this.holdLimit = ticks;
    }
    private static Field findDeclaredField(Class clazz, String fieldName, Class targetType) {
        Field[] fields = clazz.getDeclaredFields();
        for(Field field : fields) {
            String name = field.getName();
            if(!name.equals(fieldName)) continue;
            Class typeClazz = field.getType();
            if(typeClazz == targetType) {
                return field;
            }
        }
        return null;
    }
    @MethodHint
    public void onSensorUpdate(RenderEvent3 ev) {
        this.drive.update();
    }

    public boolean isSteady(LocalPlayer player) {
        ValueHandle target = CameraSettings.INSTANCE.target();
        if (!target.isEmptyValue() && this.drive.canUse(target)) {
            int count = target.getCount();
            double motion = player.motionY();
            return motion > 0.1D || motion < -0.1D || this.wasDiverted ? count != 0 : count > 1;
        } else {
            return false;
        }
    }

    private boolean isOffCourse(LocalPlayer player) {
        double px = player.posX();
        double pz = player.posZ();
        double ax;
        double az;
        if (this.currentSector == 1) {
            ax = px + 0.2D;
            az = pz + 0.2D;
        } else if (this.currentSector == 2) {
            ax = px - 0.2D;
            az = pz + 0.2D;
        } else if (this.currentSector == 3) {
            ax = px - 0.2D;
            az = pz - 0.2D;
        } else if (this.currentSector == 4) {
            ax = px + 0.2D;
            az = pz - 0.2D;
        } else if (this.currentSector == 6) {
            ax = px + 0.25D;
            az = this.anchorPoint[1];
        } else if (this.currentSector == 8) {
            ax = px - 0.25D;
            az = this.anchorPoint[1];
        } else if (this.currentSector == 7) {
            ax = this.anchorPoint[0];
            az = pz + 0.25D;
        } else {
            if (this.currentSector != 5) {
                return true;
            }

            ax = this.anchorPoint[0];
            az = pz - 0.25D;
        }

        ax = MathHelper.floor(ax);
        double ay = this.drive.groundLevel(player);
        az = MathHelper.floor(az);
        return !this.drive.isWalkable(ax, ay, az);
    }

    private static Field decodeField(long tb) {
        int id = decodeIndex(tb);
        Object obj = lookupCache[id];
        if(obj instanceof String) {
            String val = stringCache[id];

            int idx1 = val.indexOf(8);
            long l1 = Long.parseLong(val.substring(0, idx1), 36);
            Class oc = decodeClass(l1);

            int idx2 = val.indexOf(8, idx1 + 1);
            String fName = val.substring(idx1 + 1, idx2);

            l1 = Long.parseLong(val.substring(idx2 + 1), 36);
            Class type = decodeClass(l1);

            Class searchClazz = oc;
            Field f;
            do {
                f = findDeclaredField(searchClazz, fName, type);
                if(f != null) {
                    lookupCache[id] = f;
                    return f;
                }
                Class[] ifacesAll = searchClazz.getInterfaces();
                if(ifacesAll != null) {
                    for(int i = 0; i < ifacesAll.length; ++i) {
                        f = findField(ifacesAll[i], fName, type);
                        if(f != null) {
                            lookupCache[id] = f;
                            return f;
                        }
                    }
                }
                if(searchClazz.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(oc.getName()).append(' ').append(type.getName()).append(' ').append(fName);
                    throw new RuntimeException(buf.toString());
                }
                searchClazz = searchClazz.getSuperclass();
                if(searchClazz == null) {
                    searchClazz = decodeClass(280798530950256L);
                }
            } while(true);
        }
        return (Field) obj;
    }
    private void setTrack(double[] coords, boolean pending, boolean oneShot, int ticks) {
        this.trackedLine = new PathMarker(coords[0], coords[1]);
        this.trackPending = pending;
        this.trackedLine.setBlocking(oneShot);
        PathMarker.MARKERS.add(this.trackedLine);
        this.holdCount = 0;
        this.holdLimit = ticks;
    }

    private boolean ensureHeading(LocalPlayer player) {
        int stored = this.drive.findSlot();
        if (stored == -1) {
            return false;
        } else if (this.lastRoute != null && !player.getHeldItem().equals(this.lastRoute)) {
            int matchIndex = this.drive.findSlot(player, this.lastRoute);
            if (matchIndex != -1) {
                this.drive.selectSlot(matchIndex);
                return true;
            } else {
                if (player.inventory().getSelectedSlot() != stored) {
                    this.drive.selectSlot(stored);
                }

                return true;
            }
        } else {
            return true;
        }
    }
    private int cycleSector(int current, int step) {
        int index;
        if (this.sectorOrder.indexOf(current) + step < 0) {
            index = (this.sectorOrder.indexOf(current) + step) % this.sectorOrder.size() + this.sectorOrder.size();
        } else {
            index = (this.sectorOrder.indexOf(current) + step) % this.sectorOrder.size();
        }

        return this.sectorOrder.get(index);
    }

    private void refreshAngles(LocalPlayer player) {
        if (this.currentSector == 0) {
            this.steeringAngles = new float[]{player.getYaw(), 90.0F};
        } else {
            float[] prev;
            if (this.currentSector < 5) {
                prev = this.steeringAngles;
                this.steeringAngles = this.computeSteering(player, this.offsetPoint(this.anchorPoint, this.currentSector, this.inLane), this.currentSector);
                if (this.drive.rotation == null || prev == null || prev[0] != this.steeringAngles[0] || prev[1] != this.steeringAngles[1]) {
                    this.drive.rotateTo(this.steeringAngles, this.computeRadius(this.steeringAngles, 15));
                }
            } else {
                prev = this.steeringAngles;
                this.steeringAngles = this.computeWaypoint(player, this.inLane);
                if (this.drive.rotation == null || prev == null || prev[0] != this.steeringAngles[0] || prev[1] != this.steeringAngles[1]) {
                    this.drive.rotateTo(this.steeringAngles, this.computeRadius(this.steeringAngles, 15));
                }
            }

        }
    }

    private static Class decodeClass(long tb) {
        Class ret = null;
        int id = decodeIndex(tb);
        Object obj = lookupCache[id];
        try {
            if(obj instanceof String) {
                ret = Class.forName(stringCache[id]);

                lookupCache[id] = ret;
                return ret;
            }
        } catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        ret = (Class)obj;
        return ret;
    }



    private static MethodHandle resolveHandle(MethodHandles.Lookup caller,
                                                MutableCallSite csite, String name, MethodType t, long tb) {
        char tp = name.charAt(0);
        Class c = null;
        Field f = null;
        Method m = null;
        try {
            MethodHandle mh = null;
            if(tp == 227 || tp == 200 || tp == 's' || tp == 192) {
                f = decodeField(tb);
                MethodHandle mh2 = null;
                c = f.getDeclaringClass();
                String name2 = f.getName();
                Class c2 = f.getType();
                if(tp == 227) {
                    mh2 = caller.findGetter(c, name2, c2);
                } else if(tp == 200) {
                    mh2 = caller.findSetter(c, name2, c2);
                } else if(tp == 's') {
                    mh2 = caller.findStaticGetter(c, name2, c2);
                } else {
                    mh2 = caller.findStaticSetter(c, name2, c2);
                }
                mh = mh2;
            } else {
                m = decodeMethod(tb);
                c = m.getDeclaringClass();
                String name2 = m.getName();
                MethodHandle mh2 = null;
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if(tp == 'a') {
                    mh2 = caller.findVirtual(c, name2, mt);
                } else if(tp == 242) {
                    mh2 = caller.findStatic(c, name2, mt);
                } else {
                    mh2 = caller.findSpecial(c, name2, mt, c);
                }
                mh = mh2;
            }
            mh = MethodHandles.dropArguments(mh, t.parameterCount()-1, long.class);
            return mh;
        } catch(Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }
    private static Method decodeMethod(long tb) {
        int id = decodeIndex(tb);
        Object obj = lookupCache[id];
        if(obj instanceof String) {

            String val = stringCache[id];

            int idx1 = val.indexOf(8);
            long l1 = Long.parseLong(val.substring(0, idx1), 36);
            Class oc = decodeClass(l1);

            idx1++;
            int idx2 = val.indexOf(8, idx1);
            String mName = val.substring(idx1, idx2);

            // Number of encoded type entries after the name; the last one is the return type.
            int typeCount = -1;
            int scan = idx2;
            do {
                ++typeCount;
                ++scan;
            } while((scan = val.indexOf(8, scan)) > -1);

            int paramCount;
            Class[] paramsOnly = new Class[paramCount = typeCount - 1];
            Class retType = null;
            int strIdx = idx2 + 1;
            for(int i = 0; i < typeCount; ++i) {
                int next = val.indexOf(8, strIdx);
                l1 = Long.parseLong(val.substring(strIdx, next), 36);
                retType = decodeClass(l1);
                if(i < paramCount) {
                    paramsOnly[i] = retType;
                }
                strIdx = next + 1;
            }
            Class searchClazz = oc;
            Method m;
            while(true) {
                if((m = findDeclaredMethod(searchClazz, mName, retType, paramCount, paramsOnly)) != null) {
                    lookupCache[id] = m;
                    return m;
                }
                if(searchClazz.getName().equals("java.lang.Object")) break;
                if((searchClazz = searchClazz.getSuperclass()) == null) {
                    decodeClass(280798530950256L);
                    break;
                }
            }

            searchClazz = oc;

            while(true) {
                Class[] ifaces;
                if((ifaces = searchClazz.getInterfaces()) != null) {
                    for(int i = 0; i < ifaces.length; ++i) {
                        if((m = findMethod(ifaces[i], mName, retType, paramCount, paramsOnly)) != null) {
                            lookupCache[id] = m;
                            return m;
                        }
                    }
                }
                if(searchClazz.getName().equals("java.lang.Object")) break;
                if((searchClazz = searchClazz.getSuperclass()) == null) {
                    searchClazz = decodeClass(280798530950256L);
                }
            }

            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(oc.getName()).append(' ').append(retType.getName()).append(' ').append(mName).append('(');
            int i = 0;
            while(i < paramCount) {
                buf.append(paramsOnly[i].getName());
                if(++i < paramCount) buf.append(", ");
            }
            buf.append(')');

            throw new RuntimeException(buf.toString());
        }
        return (Method) obj;
    }

    private float computeRadius(float[] angles, int ticks) {
        double currentYaw = this.drive.angleDifference(Geometry.getYaw(), angles[0]);
        return (float)Math.min(2.0D + currentYaw / ticks, 12.0D);
    }
    private double[] computeEstimate(LocalPlayer player, int sector) {
        double[] estimate = new double[]{MathHelper.floor(player.posX()), player.motionY() > 0.0D ? this.drive.groundLevel(player) + 1.0D : this.drive.groundLevel(player), MathHelper.floor(player.posZ())};
        if (this.drive.isSolid(estimate)) {
            estimate = this.drive.shift(estimate, -1, sector);
            if (this.drive.isSolid(estimate)) {
                estimate = this.drive.shift(estimate, 1, this.cycleSector(sector, 2));
                if (this.drive.isSolid(estimate)) {
                    estimate = this.drive.shift(estimate, -2, this.cycleSector(sector, 2));
                }
            }
        }

        return estimate;
    }
    private boolean isBlocked(LocalPlayer player) {
        double offset = -0.2D;
        BoundingBox box;
        if (Config3.getCachedValue() >= 15) {
            box = player.boundingBox();
        } else {
            box = player.boundingBox().copy();
        }
        BoundingBox box1 = box.expand(offset, 0.0D, offset).offset(player.motionX(), -1.0D, player.motionZ());
        return GameClient.getWorld().getCollisions(player, box1).size() == 0;
    }
    private boolean tickHold() {
        if (this.trackedLine == null) {
            return false;
        } else if (!this.trackedLine.isFinished() && this.holdCount < this.holdLimit) {
            ++this.holdCount;
            return this.trackPending;
        } else if (this.trackedLine.isFinished()) {
            this.holdCount = 0;
            this.trackPending = false;
            return false;
        } else {
            this.trackedLine.setCancelled(true);
            this.drive.finishPath();
            this.trackedLine = null;
            this.holdCount = 0;
            this.trackPending = false;
            return true;
        }
    }
    public float[] computeSteering(LocalPlayer player, double[] target, int sector) {
        float turnDelta = 0.1F * this.signedArea(target, new double[]{player.posX(), player.posZ()}, sector);
        float yaw;
        if (sector == 1) {
            yaw = 135.0F - turnDelta;
        } else if (sector == 2) {
            yaw = -135.0F - turnDelta;
        } else if (sector == 3) {
            yaw = -45.0F - turnDelta;
        } else {
            yaw = 45.0F - turnDelta;
        }
        float pitch = 81.0F;
        if (this.stepTimer.elapsed() > 500L) pitch = 83.0F;

        return new float[]{yaw, pitch};
    }
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType t) {
        final MutableCallSite csite = new MutableCallSite(t);
        try {
            MethodHandle mh2 = MethodHandles.insertArguments(invokerHandle().asCollector(
                    Object[].class, t.parameterCount()), 0, caller, csite, name, t);
            csite.setTarget(MethodHandles.explicitCastArguments(mh2, t));
        } catch(Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + t.toString(), e);
        }
        return csite;
    }
    private boolean checkHeadingLock() {
        if (this.drive.rotation == null) {
            return false;
        } else if (this.drive.angleDifference(Geometry.getYaw(), this.drive.rotation.getPlayerYaw()) > 4.0D) {
            return this.pendingRefresh;
        } else {
            if (this.pendingRefresh) {
                this.drive.releaseRotation();
                this.pendingRefresh = false;
            }

            return false;
        }
    }
    @MethodHint
    public void onStatusChange(WorldLoadEvent ev) {
        if (!GameClient.getPlayer().isNull() && !GameClient.getWorld().isNull()) {
            LocalPlayer player = GameClient.getPlayer();
            if (!this.active && this.isSteady(player)) {
                GameClient.options().actionControl().click(1);
            }

            if (!this.active && !this.pendingRefresh && !this.trackPending) {
                this.applyMove(player);
            }

            if (this.active) {
                if (this.trackedLine != null || this.steeringAngles != null) {
                    this.drive.clear();
                    this.mover.onEnable();
                }
                this.resetState();
                this.active = this.updateHeading(player);
                Handlers.controls.release(this);
                Handlers.input.restore();
                return;
            }

            Handlers.controls.claim(this);
            Handlers.input.suppress();
            if (this.tryRecover(player)) {
                this.drive.releaseRotation();
                this.mover.onEnable();
                Handlers.controls.release(this);
                Handlers.input.restore();
                return;
            }

            if (this.isStuck() || this.processMovement(player) || this.tryRelease(player)) {
                return;
            }

            this.refreshAngles(player);
            Math.abs(player.getYaw());
            this.applyMove(player);
        }

    }
    private boolean processMovement(LocalPlayer player) {
        if (GameClient.session().current() == null) {
            Clamp.reset();
        }
        float[] angles;
        if (this.trackedLine != null && this.trackedLine.isFinished() && this.wasDiverted) {
            this.needsReset = true;
            this.trackedLine = null;
            anchorPoint = previousTarget;
            this.currentSector = this.targetSector;
            this.inLane = this.reversed;
            this.wasDiverted = false;
            this.wasStuck = false;
            InputControl.resetSails();
            this.stepTimer.reset();
            this.distanceTimer.reset();
            if (this.currentSector < 5) {
                angles = this.computeSteering(player, this.offsetPoint(this.anchorPoint, this.currentSector, this.inLane), this.currentSector);
                this.updateTrack(angles, this.computeRadius(angles, 15));
            } else {
                angles = this.computeWaypoint(player, this.inLane);
                this.updateTrack(angles, this.computeRadius(angles, 12));
            }
            this.pendingRefresh = true;
            return true;
        }

        boolean leftPressed = Presenter.isPressed(GameClient.options().leftSensorLink());
        boolean rightPressed = Presenter.isPressed(GameClient.options().rightSensorLink());
        if (!this.wasDiverted) {
            int leftEdge;
            int rightEdge;
            // While fresh, react to key presses; otherwise react to key releases.
            if (this.fresh) {
                leftEdge = leftPressed && !this.leftSwitch ? 1 : 0;
                rightEdge = rightPressed && !this.rightSwitch ? 1 : 0;
            } else {
                leftEdge = !leftPressed && this.leftSwitch ? 1 : 0;
                rightEdge = !rightPressed && this.rightSwitch ? 1 : 0;
            }

            this.leftSwitch = leftPressed;
            this.rightSwitch = rightPressed;
            if (this.fresh && this.distanceTimer.hasElapsed(0L)) {
                this.fresh = leftEdge == 0 && rightEdge == 0;
                if (leftEdge != 0) {
                    this.targetSector = this.cycleSector(this.currentSector, 1);
                } else if (rightEdge != 0) {
                    this.targetSector = this.cycleSector(this.currentSector, -1);
                }
            } else if (!this.fresh) {
                this.fresh = leftEdge != 0 || rightEdge != 0;
                if (leftEdge != 0) {
                    this.targetSector = this.cycleSector(this.currentSector, -1);
                } else if (rightEdge != 0) {
                    this.targetSector = this.cycleSector(this.currentSector, 1);
                }
            } else if (leftPressed) {
                InputControl.setSail(this.leftSensorLink, false);
                return false;
            } else {
                if (rightPressed) {
                    InputControl.setSail(this.rightSensorLink, false);
                }

                return false;
            }

            this.wasDiverted = leftEdge != 0 || rightEdge != 0;
        }

        if (this.wasDiverted) {
            this.trackedLine = null;
            double[] pos = new double[]{MathHelper.floor(player.posX()), this.drive.groundLevel(player), MathHelper.floor(player.posZ())};
            if (!this.drive.isSolid(pos) && !isBlocked(player) && !isPastThreshold(player, this.currentSector)) {
                this.reversed = this.hasReachedTarget(player, this.targetSector);
                this.previousTarget = offsetPoint(new double[]{pos[0], pos[2]}, this.targetSector, this.reversed);

                this.drive.clear();
                if (this.currentSector > 4 && !this.inLane && this.targetSector == this.cycleSector(this.currentSector, -1)
                        || this.currentSector > 4 && this.inLane && this.targetSector == this.cycleSector(this.currentSector, 1)) {
                    this.trackedLine = new PathMarker(0.0D, 0.0D);
                    this.trackedLine.setCancelled(true);
                    return false;
                } else if (!(Math.abs(player.posX() - this.previousTarget[0]) > 0.15D) && !(Math.abs(player.posZ() - this.previousTarget[1]) > 0.15D)) {
                    this.trackedLine = new PathMarker(0.0D, 0.0D);
                    this.trackedLine.setCancelled(true);
                    return false;
                } else {
                    setTrack(this.previousTarget, true, false, 40);
                    return false;
                }
            }

            if (!this.inLane) {
                if (leftPressed && this.isInsideSector(player, this.currentSector)) {
                    InputControl.setSail(this.leftSensorLink, false);
                    return false;
                }
                if (rightPressed) {
                    InputControl.setSail(this.rightSensorLink, false);
                }
                return false;
            }

            if (rightPressed && this.isInsideSector(player, this.currentSector)) {
                InputControl.setSail(this.rightSensorLink, false);
                return false;
            }
            if (leftPressed) {
                InputControl.setSail(this.leftSensorLink, false);
            }
        }
        return false;
    }

    private boolean tryRelease(LocalPlayer player) {
        if (this.stepTimer.hasElapsed(800L)) {
            double[] estimate = this.computeEstimate(player, this.currentSector);
            this.anchorPoint = this.offsetPoint(new double[]{estimate[0], estimate[2]}, this.currentSector, this.inLane);
            this.steeringAngles = this.computeWaypoint(player, this.inLane);
            this.drive.rotateTo(this.steeringAngles, this.computeRadius(this.steeringAngles, 15));
            this.setTrack(this.anchorPoint, true, false, 40);
            this.needsReset = true;
            this.stepTimer.reset();
            return true;
        } else {
            return false;
        }
    }
    private boolean isPastThreshold(LocalPlayer player, int sector) {
        double wx = player.posX();
        double wz = player.posZ();
        double bx = MathHelper.floor(wx);
        double bz = MathHelper.floor(wz);

        if (sector == 1) return (wx - bx) + (wz - bz) > 1.0D;

        if (sector == 2) return (bx - wx) + (wz - bz) > 1.0D;

        if (sector == 3) return (bx - wx) + (bz - wz) > 1.0D;

        if (sector == 4) return (wx - bx) + (bz - wz) > 1.0D;

        if (sector == 6) return (wx - bx) > 0.5D;

        if (sector == 8) return (bx - wx) > 0.5D;

        if (sector == 7) return (wz - bz) > 0.5D;

        if (sector == 5) return (bz - wz) > 0.5D;

        return false;
    }
    private float[] computeWaypoint(LocalPlayer player, boolean fromRight) {
        double playerYaw = player.getYaw();
        double targetYaw = player.lastX();
        double playerPitch = player.lastZ();
        double leftYaw = playerYaw;
        double rightYaw = playerYaw;
        if (currentSector == 6) {
            leftYaw = 135D + 20D * (anchorPoint[1] - playerPitch);
            rightYaw = 45D + 20D * (anchorPoint[1] - playerPitch);
        } else if (currentSector == 8) {
            leftYaw = -45D - 20D * (anchorPoint[1] - playerPitch);
            rightYaw = -135D - 20D * (anchorPoint[1] - playerPitch);
        } else if (currentSector == 7) {
            leftYaw = -135D - 20D * (anchorPoint[0] - targetYaw);
            rightYaw = 135D + 20D * (targetYaw - anchorPoint[0]);
        } else if (currentSector == 5) {
            leftYaw = 45D + 20D * (anchorPoint[0] - targetYaw);
            rightYaw = -45D - 20D * (targetYaw - anchorPoint[0]);
        }
        double yaw = fromRight ? leftYaw : rightYaw;
        int pitch = this.stepTimer.hasElapsed(300L) ? 80 : 78;
        return new float[]{(float)yaw, pitch};
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String resolveSettingKey(int param0, long param1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if(linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(param0, param1);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle textBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if(linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RouteNavigator.class, "", textBootstrapType()), null);
            } catch(ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(error));
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType textBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType textSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveSettingInfo(int param0, long param1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if(linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(param0, param1);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveSettingExtra(int param0, long param1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if(linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(param0, param1);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveModuleKey(int param0, long param1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if(linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(param0, param1);
        } catch(Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }


    private static MethodHandle invokerHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if(linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(RouteNavigator.class, "", invokerHandleType()), null);
            } catch(ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(5, null, CallSiteLinkage.toLinkageError(error));
            } catch(LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokerHandleType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if(thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
