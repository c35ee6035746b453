package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PropertyBinder extends BaseLink {
    private FieldAccessor lastPositionVec;
    public final FieldAccessor dataTracker;
    private final ReflectiveInvoker3 setSprintingMethod;
    public final ReflectiveInvoker3 displayNameMethod;
    private FieldAccessor distanceWalked;
    private static final Object[] resolved = new Object[5];
    private ReflectiveInvoker3 fallMethod;
    private ReflectiveInvoker3 vehicleMethod;
    public ReflectiveInvoker3 isBurningMethod;
    private final ReflectiveInvoker3 isImmuneToFireMethod;
    public final FieldAccessor collided;
    public final FieldAccessor entityId;
    private FieldAccessor boundingBox;
    private final FieldAccessor prevPosX;
    public ReflectiveInvoker3 eyeHeightMethod;
    private final ReflectiveInvoker3 turnMethod;
    public final FieldAccessor prevRotationYaw;
    private final FieldAccessor prevPosZ;
    private ReflectiveInvoker3 isRidingMethod;
    public final FieldAccessor collidedHorizontally;
    private ReflectiveInvoker3 canAttackMethod;
    private final ReflectiveInvoker3 isInsideBlockMethod;
    public ReflectiveInvoker3 updateMethod;
    private FieldAccessor positionVec;
    public ReflectiveInvoker3 isInvisibleMethod;
    private ReflectiveInvoker3 isAliveMethod;
    private final FieldAccessor prevPosY;
    private FieldAccessor inWeb;
    public ReflectiveInvoker3 setPositionMethod;
    public final FieldAccessor posZ;
    public FieldAccessor motionX;
    public final FieldAccessor rotationYaw;
    public final FieldAccessor rotationPitch;
    public final FieldAccessor onGround;
    public FieldAccessor lastTickPosX;
    private final ReflectiveInvoker3 setFireMethod;
    public ReflectiveInvoker3 setSneakingMethod;
    public final FieldAccessor collidedVertically;
    public ReflectiveInvoker3 yOffsetMethod;
    public ReflectiveInvoker3 moveMethod;
    public ReflectiveInvoker3 setInvisibleMethod;
    private ReflectiveInvoker3 playSoundMethod;
    public FieldAccessor lastTickPosZ;
    public final FieldAccessor rotationYawHead;
    public FieldAccessor motionZ;
    private FieldAccessor distanceWalkedModified;
    private FieldAccessor serverPosX;
    public final FieldAccessor fallDistance;
    private final FieldAccessor prevRenderYawOffset;
    private final ReflectiveInvoker3 isInLavaMethod;
    public ReflectiveInvoker3 brightnessMethod;
    private ReflectiveInvoker3 baseTickMethod;
    private final FieldAccessor prevRotationYawHead;
    private final ReflectiveInvoker3 addVelocityMethod;
    public ReflectiveInvoker3 nameMethod;
    public ReflectiveInvoker3 moveRelativeMethod;
    private final ReflectiveInvoker3 setLocationAndAnglesMethod;
    private final ReflectiveInvoker3 uniqueIdMethod;
    private ReflectiveInvoker3 customNameMethod;
    public final FieldAccessor posY;
    public FieldAccessor eyeHeight;
    public ReflectiveInvoker3 isSneakingMethod;
    public FieldAccessor width;
    public FieldAccessor height;
    public FieldAccessor lastTickPosY;
    private final FieldAccessor uniqueId;
    public ReflectiveInvoker3 worldMethod;
    public final FieldAccessor ticksExisted = bindField(ticksExistedKey(7564, 284628545367216L), true, int.class);
    private static String tag;
    public final FieldAccessor posX;
    public FieldAccessor serverPosZ;
    public final FieldAccessor noClip;
    private final FieldAccessor renderYawOffset;
    public final FieldAccessor dead;
    private FieldAccessor deltaMovement;
    private static final String[] decoded = new String[5];
    private ReflectiveInvoker3 lookMethod;
    private ReflectiveInvoker3 auxiliaryMethod;
    public final FieldAccessor prevRotationPitch;
    private final ReflectiveInvoker3 setFlagMethod;
    private final ReflectiveInvoker3 isOffsetFreeMethod;
    private final ReflectiveInvoker3 isEntityAliveMethod;
    public final FieldAccessor ridingEntity;
    private final ReflectiveInvoker3 isSprintingMethod;
    private final ReflectiveInvoker3 setDeadMethod;
    public ReflectiveInvoker3 distanceToMethod;
    public ReflectiveInvoker3 moveVecMethod;
    private final ReflectiveInvoker3 mountMethod;
    private ReflectiveInvoker3 isGlowingMethod;
    private FieldAccessor serverPosY;
    public ReflectiveInvoker3 isInWaterMethod;
    public ReflectiveInvoker3 eyePositionMethod;
    public ReflectiveInvoker3 isWetMethod;
    public final FieldAccessor fireTicks;
    public final FieldAccessor world;
    public FieldAccessor motionY;
    public final FieldAccessor rand;

    static {
        initTables();
        if (getTag() == null) {
            setTag("");
        }
    }

    static void callSetMotionY(PropertyBinder binder, Object target, double value) {
        binder.setMotionY(target, value);
    }

    static void callSetRotationYawHead(PropertyBinder binder, Object target, float value) {
        binder.setRotationYawHead(target, value);
    }

    private boolean isImmuneToFire(Object target) {
        return isImmuneToFireMethod.invokeBoolean(target);
    }

    static void callSetFallDistance(PropertyBinder binder, Object target, float value) {
        binder.setFallDistance(target, value);
    }

    static void callSetPosY(PropertyBinder binder, Object target, double value) {
        binder.setPosY(target, value);
    }

    static double callGetLastTickPosX(PropertyBinder binder, Object target) {
        return binder.getLastTickPosX(target);
    }

    private void setFire(Object target, int value) {
        setFireMethod.invoke(target, value);
    }

    private void setPrevPosZ(Object target, double value) {
        prevPosZ.set(target, value);
    }

    static void callMarkDead(PropertyBinder binder, Object target) {
        binder.markDead(target);
    }

    static Object callGetLastPositionVec(PropertyBinder binder, Object target) {
        return binder.getLastPositionVec(target);
    }

    static void callSetRenderYawOffset(PropertyBinder binder, Object target, float value) {
        binder.setRenderYawOffset(target, value);
    }

    static int callGetServerPosY(PropertyBinder binder, Object target) {
        return binder.getServerPosY(target);
    }

    static void callSetSneaking(PropertyBinder binder, Object target, boolean value) {
        binder.setSneaking(target, value);
    }

    static void callApplyFallState(PropertyBinder binder, Object target, double distance, boolean flag, Object state,
            Object pos) {
        binder.applyFallState(target, distance, flag, state, pos);
    }

    static Random callGetRand(PropertyBinder binder, Object target) {
        return binder.getRand(target);
    }

    static void callSetInvisible(PropertyBinder binder, Object target, boolean value) {
        binder.setInvisible(target, value);
    }

    static Object callFetchWorld(PropertyBinder binder, Object target) {
        return binder.fetchWorld(target);
    }

    private void setPrevRotationPitch(Object target, float value) {
        prevRotationPitch.set(target, value);
    }

    static float callGetRenderYawOffset(PropertyBinder binder, Object target) {
        return binder.getRenderYawOffset(target);
    }

    private void setPosZ(Object target, double value) {
        posZ.set(target, value);
    }

    private double getPrevPosY(Object target) {
        return prevPosY.getDouble(target);
    }

    private float getBrightness(Object target) {
        return brightnessMethod.invokeFloat(target);
    }

    private Object getPositionVec(Object target) {
        return positionVec.get(target);
    }

    static Object callGetDisplayName(PropertyBinder binder, Object target) {
        return binder.getDisplayName(target);
    }

    private Object getLastPositionVec(Object target) {
        return lastPositionVec.get(target);
    }

    public PropertyBinder() {
        super(GameClasses.entity);
        rotationYaw = bindField(rotationYawKey(7565, 284628545367216L), true, float.class);
        rotationPitch = bindField(rotationPitchKey(7566, 284628545367216L), true, float.class);
        onGround = bindField(onGroundKey(7567, 284628545367216L), true, boolean.class);
        entityId = bindField(entityIdKey(7568, 284628545367216L), true, int.class);
        posX = bindField(posXKey(7569, 284628545367216L), true, double.class);
        posY = bindField(posYKey(7570, 284628545367216L), true, double.class);
        posZ = bindField(posZKey(7571, 284628545367216L), true, double.class);
        prevRotationYaw = bindField(prevRotationYawKey(7572, 284628545367216L), true, float.class);
        prevRotationPitch = bindField(prevRotationPitchKey(7573, 284628545367216L), true, float.class);
        prevPosX = bindField(prevPosXKey(7574, 284628545367216L), true, double.class);
        prevPosY = bindField(prevPosYKey(7575, 284628545367216L), true, double.class);
        prevPosZ = bindField(prevPosZKey(7576, 284628545367216L), true, double.class);
        world = bindField(worldKey(7577, 284628545367216L), true, GameClasses.world);
        ridingEntity = bindField(ridingEntityKey(7578, 284628545367216L), true, GameClasses.entity);
        rand = bindField(randKey(7579, 284628545367216L), true, Random.class);
        dead = bindField(deadKey(7580, 284628545367216L), true, boolean.class);
        fallDistance = bindField(fallDistanceKey(7581, 284628545367216L), true, float.class);
        fireTicks = bindField(fireTicksKey(7582, 284628545367216L), true, int.class);
        uniqueId = bindField(uniqueIdKey(7583, 284628545367216L), true, UUID.class);
        noClip = bindField(noClipKey(7584, 284628545367216L), true, boolean.class);
        if (GameVersion.current() >= 35) {
            deltaMovement = bindField(deltaMovementKey(7585, 284628545367216L), true, GameClasses.vector);
            positionVec = bindField(positionVecKey(7586, 284628545367216L), true, GameClasses.vector);
            collidedHorizontally = bindField(collidedHorizontallyKey(7587, 284628545367216L), true, boolean.class);
            boundingBox = bindField(boundingBoxKey(7588, 284628545367216L), true, GameClasses.boundingBox);
            collidedVertically = bindField(collidedVerticallyKey(7589, 284628545367216L), true, boolean.class);
            collided = bindField(collidedKey(7590, 284628545367216L), true, boolean.class);
            this.eyeHeight = bindField(eyeHeightKey(7591, 284628545367216L), true, float.class);
            distanceToMethod = bindMethod(distanceToKey(7592, 284628545367216L), true, float.class,
                    new Class[]{GameClasses.entity});
            nameMethod = bindMethod(nameKey(7593, 284628545367216L), true, GameClasses.textComponent, new Class[0]);
            turnMethod = bindMethod(turnKey(7594, 284628545367216L), true, void.class,
                    new Class[]{double.class, double.class});
            updateMethod = bindMethod(updateKey(7595, 284628545367216L), true, void.class, new Class[0]);
            lookMethod = bindMethod(lookKey(7596, 284628545367216L), true, GameClasses.vector,
                    new Class[]{float.class});
            yOffsetMethod = bindMethod(yOffsetKey(7597, 284628545367216L), true, double.class, new Class[0]);
            baseTickMethod = bindMethod(baseTickKey(7598, 284628545367216L), true, void.class, new Class[0]);
            isRidingMethod = bindMethod(isRidingKey(7599, 284628545367216L), true, boolean.class, new Class[0]);
            vehicleMethod = bindMethod(vehicleKey(7600, 284628545367216L), true, GameClasses.entity, new Class[0]);
            isAliveMethod = bindMethod(isAliveKey(7601, 284628545367216L), true, boolean.class, new Class[0]);
        } else {
            String resolvedName;
            l1: {
                try {
                    motionX = bindField(motionXKey(7602, 284628545367216L), true, double.class);
                    motionY = bindField(motionYKey(7603, 284628545367216L), true, double.class);
                    motionZ = bindField(motionZKey(7604, 284628545367216L), true, double.class);
                    lastTickPosX = bindField(lastTickPosXKey(7605, 284628545367216L), true, double.class);
                    lastTickPosY = bindField(lastTickPosYKey(7606, 284628545367216L), true, double.class);
                    lastTickPosZ = bindField(lastTickPosZKey(7607, 284628545367216L), true, double.class);
                    collidedHorizontally = bindField(legacyCollidedHorizontallyKey(7608, 284628545367216L), true,
                            boolean.class);
                    width = bindField(widthKey(7609, 284628545367216L), true, float.class);
                    height = bindField(heightKey(7610, 284628545367216L), true, float.class);
                    collidedVertically = bindField(legacyCollidedVerticallyKey(7611, 284628545367216L), true,
                            boolean.class);
                    collided = bindField(legacyCollidedKey(7612, 284628545367216L), true, boolean.class);
                    distanceToMethod = bindMethod(legacyDistanceToKey(7613, 284628545367216L), true, float.class,
                            new Class[]{GameClasses.entity});
                    isBurningMethod = bindMethod(isBurningKey(7614, 284628545367216L), true, boolean.class,
                            new Class[0]);
                    if (GameVersion.current() == 13) {
                        resolvedName = version13NameKey(7615, 284628545367216L);
                        break l1;
                    }
                } catch (BindingException failure) {
                    throw passThrough(failure);
                }
                resolvedName = legacyNameKey(7616, 284628545367216L);
            }
            nameMethod = bindMethod(resolvedName, true, String.class, new Class[0]);
            eyeHeightMethod = bindMethod(eyeHeightMethodKey(7617, 284628545367216L), true, float.class,
                    new Class[0]);
            turnMethod = bindMethod(legacyTurnKey(7618, 284628545367216L), true, void.class,
                    new Class[]{float.class, float.class});
            updateMethod = bindMethod(legacyUpdateKey(7619, 284628545367216L), true, void.class, new Class[0]);
            canAttackMethod = bindMethod(canAttackKey(7620, 284628545367216L), true, boolean.class,
                    new Class[]{GameClasses.damageSource});
        }
        l2: {
            l3: {
                l4: {
                    l5: {
                        BindingException failure;
                        try {
                            if (GameVersion.current() != 13) {
                                break l3;
                            }
                            inWeb = bindField(inWebKey(7621, 284628545367216L), Platform.strict, boolean.class);
                            distanceWalked = bindField(distanceWalkedKey(7622, 284628545367216L), true, float.class);
                            if (!Platform.variant.isActive()) {
                                break l5;
                            }
                        } catch (BindingException first) {
                            try {
                                throw passThrough(first);
                            } catch (BindingException second) {
                                failure = second;
                                throw passThrough(failure);
                            }
                        }
                        try {
                            distanceWalkedModified = bindField(variantDistanceWalkedModifiedKey(7623, 284628545367216L),
                                    true, float.class);
                            break l4;
                        } catch (BindingException first) {
                            failure = first;
                        }
                        throw passThrough(failure);
                    }
                    distanceWalkedModified = bindField(distanceWalkedModifiedKey(7624, 284628545367216L), true,
                            float.class);
                }
                l6: {
                    try {
                        fallMethod = bindMethod(version13FallKey(7625, 284628545367216L), true, void.class,
                                new Class[]{double.class, boolean.class});
                        if (Platform.variant.isActive()) {
                            displayNameMethod = bindMethod(variantDisplayNameKey(7626, 284628545367216L), true,
                                    GameClasses.textComponent, new Class[0]);
                            break l6;
                        }
                    } catch (BindingException failure) {
                        throw passThrough(failure);
                    }
                    displayNameMethod = bindMethod(version13DisplayNameKey(7627, 284628545367216L), Platform.strict,
                            GameClasses.textComponent, new Class[0]);
                }
                mountMethod = bindMethod(version13MountKey(7628, 284628545367216L), true, void.class,
                        new Class[]{GameClasses.entity, boolean.class});
                break l2;
            }
            l7: {
                try {
                    if (GameVersion.current() >= 35) {
                        fallMethod = bindMethod(fallKey(7629, 284628545367216L), Platform.strict, void.class,
                                double.class, boolean.class, GameClasses.blockState, GameClasses.blockPos);
                        break l7;
                    }
                } catch (BindingException failure) {
                    throw passThrough(failure);
                }
                try {
                    if (GameVersion.current() >= 23) {
                        fallMethod = bindMethod(midFallKey(7630, 284628545367216L), true, void.class, double.class,
                                boolean.class, GameClasses.legacyBlockState, GameClasses.blockPos);
                        break l7;
                    }
                } catch (BindingException failure) {
                    throw passThrough(failure);
                }
                fallMethod = bindMethod(legacyFallKey(7631, 284628545367216L), true, void.class, double.class,
                        boolean.class, GameClasses.block, GameClasses.blockPos);
            }
            l8: {
                try {
                    if (GameVersion.current() >= 35) {
                        worldMethod = bindMethod(worldMethodKey(7632, 284628545367216L), true, GameClasses.world,
                                new Class[0]);
                        break l8;
                    }
                } catch (BindingException failure) {
                    throw passThrough(failure);
                }
                worldMethod = bindMethod(legacyWorldMethodKey(7633, 284628545367216L), true, GameClasses.world,
                        new Class[0]);
            }
            displayNameMethod = bindMethod(displayNameKey(7634, 284628545367216L), true, GameClasses.textComponent,
                    new Class[0]);
            mountMethod = bindMethod(mountKey(7635, 284628545367216L), true, void.class,
                    new Class[]{GameClasses.entity});
        }
        l9: {
            l10: {
                l11: {
                    BindingException failure;
                    try {
                        if (GameVersion.current() < 23) {
                            break l10;
                        }
                        this.dataTracker = bindField(dataTrackerKey(7636, 284628545367216L), true,
                                GameClasses.dataTracker);
                        if (GameVersion.current() < 35) {
                            break l11;
                        }
                    } catch (BindingException first) {
                        try {
                            throw passThrough(first);
                        } catch (BindingException second) {
                            failure = second;
                            throw passThrough(failure);
                        }
                    }
                    try {
                        lastPositionVec = bindField(lastPositionVecKey(7637, 284628545367216L), true,
                                GameClasses.vector);
                        moveVecMethod = bindMethod(moveVecKey(7638, 284628545367216L), true, void.class,
                                new Class[]{GameClasses.moverType, GameClasses.vector});
                        moveRelativeMethod = bindMethod(moveRelativeVecKey(7639, 284628545367216L), true, void.class,
                                new Class[]{float.class, GameClasses.vector});
                        break l9;
                    } catch (BindingException first) {
                        failure = first;
                    }
                    throw passThrough(failure);
                }
                serverPosZ = bindField(serverPosZKey(7640, 284628545367216L), true, long.class);
                moveMethod = bindMethod(moveTypedKey(7641, 284628545367216L), Platform.strict, void.class,
                        GameClasses.moverType, double.class, double.class, double.class);
                moveRelativeMethod = bindMethod(moveRelativeKey(7642, 284628545367216L), Platform.strict, void.class,
                        float.class, float.class, float.class, float.class);
                break l9;
            }
            this.dataTracker = bindField(legacyDataTrackerKey(7643, 284628545367216L), true, GameClasses.dataTracker);
            serverPosX = bindField(serverPosXKey(7644, 284628545367216L), true, int.class);
            serverPosY = bindField(serverPosYKey(7645, 284628545367216L), true, int.class);
            serverPosZ = bindField(legacyServerPosZKey(7646, 284628545367216L), true, int.class);
            moveRelativeMethod = bindMethod(legacyMoveRelativeKey(7647, 284628545367216L), true, void.class,
                    float.class, float.class, float.class);
            playSoundMethod = bindMethod(playSoundKey(7648, 284628545367216L), true, void.class, String.class,
                    float.class, float.class);
            customNameMethod = bindMethod(customNameKey(7649, 284628545367216L), true, String.class, new Class[0]);
            moveMethod = bindMethod(moveKey(7650, 284628545367216L), true, void.class, double.class, double.class,
                    double.class);
        }
        l12: {
            try {
                rotationYawHead = bindField(rotationYawHeadKey(7651, 284628545367216L), true, float.class);
                prevRotationYawHead = bindField(prevRotationYawHeadKey(7652, 284628545367216L), true, float.class);
                renderYawOffset = bindField(renderYawOffsetKey(7653, 284628545367216L), true, float.class);
                prevRenderYawOffset = bindField(prevRenderYawOffsetKey(7654, 284628545367216L), true, float.class);
                isSneakingMethod = bindMethod(isSneakingKey(7655, 284628545367216L), true, boolean.class,
                        new Class[0]);
                isSprintingMethod = bindMethod(isSprintingKey(7656, 284628545367216L), true, boolean.class,
                        new Class[0]);
                isInvisibleMethod = bindMethod(isInvisibleKey(7657, 284628545367216L), true, boolean.class,
                        new Class[0]);
                isWetMethod = bindMethod(isWetKey(7658, 284628545367216L), true, boolean.class, new Class[0]);
                isInWaterMethod = bindMethod(isInWaterKey(7659, 284628545367216L), true, boolean.class,
                        new Class[0]);
                brightnessMethod = bindMethod(brightnessKey(7660, 284628545367216L), true, float.class,
                        new Class[0]);
                if (GameVersion.current() >= 35) {
                    isOffsetFreeMethod = bindMethod(isOffsetFreeKey(7661, 284628545367216L), Platform.strict,
                            boolean.class, double.class, double.class, double.class);
                    break l12;
                }
            } catch (BindingException failure) {
                throw passThrough(failure);
            }
            isOffsetFreeMethod = bindMethod(legacyIsOffsetFreeKey(7662, 284628545367216L), true, boolean.class,
                    double.class, double.class, double.class);
        }
        try {
            if (!Platform.strict) {
                isGlowingMethod = bindMethod(isGlowingKey(7663, 284628545367216L), false, boolean.class,
                        new Class[0]);
            }
        } catch (BindingException failure) {
            throw passThrough(failure);
        }
        l13: {
            try {
                setPositionMethod = bindMethod(setPositionKey(7664, 284628545367216L), true, void.class, double.class,
                        double.class, double.class);
                isEntityAliveMethod = bindMethod(isEntityAliveKey(7665, 284628545367216L), true, boolean.class,
                        new Class[0]);
                isImmuneToFireMethod = bindMethod(isImmuneToFireKey(7666, 284628545367216L), true, boolean.class,
                        new Class[0]);
                if (GameVersion.current() > 13) {
                    isInLavaMethod = bindMethod(isInLavaKey(7667, 284628545367216L), true, boolean.class,
                            new Class[0]);
                    break l13;
                }
            } catch (BindingException failure) {
                throw passThrough(failure);
            }
            isInLavaMethod = bindMethod(legacyIsInLavaKey(7668, 284628545367216L), true, boolean.class, new Class[0]);
        }
        l14: {
            try {
                if (Options.alternate.isActive()) {
                    setDeadMethod = bindMethod(alternateSetDeadKey(7669, 284628545367216L), true, void.class,
                            new Class[0]);
                    break l14;
                }
            } catch (BindingException failure) {
                throw passThrough(failure);
            }
            setDeadMethod = bindMethod(setDeadKey(7670, 284628545367216L), Platform.strict, void.class, new Class[0]);
        }
        l15: {
            try {
                isInsideBlockMethod = bindMethod(isInsideBlockKey(7671, 284628545367216L), true, boolean.class,
                        new Class[0]);
                setFireMethod = bindMethod(setFireKey(7672, 284628545367216L), true, void.class,
                        new Class[]{int.class});
                setFlagMethod = bindMethod(setFlagKey(7673, 284628545367216L), true, void.class,
                        new Class[]{int.class, boolean.class});
                uniqueIdMethod = bindMethod(uniqueIdMethodKey(7674, 284628545367216L), true, UUID.class,
                        new Class[0]);
                if (GameVersion.current() >= 35) {
                    setLocationAndAnglesMethod = bindMethod(setLocationAndAnglesKey(7675, 284628545367216L),
                            Platform.strict, void.class, double.class, double.class, double.class, float.class,
                            float.class);
                    break l15;
                }
            } catch (BindingException failure) {
                throw passThrough(failure);
            }
            setLocationAndAnglesMethod = bindMethod(legacySetLocationAndAnglesKey(7676, 284628545367216L), true,
                    void.class, double.class, double.class, double.class, float.class, float.class);
        }
        try {
            setSprintingMethod = bindMethod(setSprintingKey(7677, 284628545367216L), true, void.class,
                    new Class[]{boolean.class});
            addVelocityMethod = bindMethod(addVelocityKey(7678, 284628545367216L), true, void.class, double.class,
                    double.class, double.class);
            setSneakingMethod = bindMethod(setSneakingKey(7679, 284628545367216L), true, void.class,
                    new Class[]{boolean.class});
            setInvisibleMethod = bindMethod(setInvisibleKey(7680, 284628545367216L), true, void.class,
                    new Class[]{boolean.class});
            if (GameVersion.current() == 15) {
                eyePositionMethod = bindMethod(eyePositionKey(7681, 284628545367216L), true, GameClasses.vector,
                        new Class[]{float.class});
            }
            return;
        } catch (BindingException failure) {
            throw passThrough(failure);
        }
    }

    private float getPrevRotationPitch(Object target) {
        return prevRotationPitch.getFloat(target);
    }

    private void startRiding(Object target, Object vehicle, boolean force) {
        try {
            if (GameVersion.current() >= 15) {
                mountMethod.invoke(target, vehicle);
                return;
            }
        } catch (BindingException failure) {
            throw passThrough(failure);
        }
        mountMethod.invoke(target, vehicle, force);
    }

    private float getEyeHeight(Object target) {
        try {
            if (GameVersion.current() >= 35) {
                return this.eyeHeight.getFloat(target);
            }
        } catch (BindingException failure) {
            throw passThrough(failure);
        }
        return eyeHeightMethod.invokeFloat(target);
    }

    static int callGetServerPosX(PropertyBinder binder, Object target) {
        return binder.getServerPosX(target);
    }

    private void setServerPosX(Object target, int value) {
        serverPosX.set(target, value);
    }

    private Object getRidingEntity(Object target) {
        return ridingEntity.get(target);
    }

    static void callSetCollided(PropertyBinder binder, Object target, boolean value) {
        binder.setCollided(target, value);
    }

    static boolean callIsInLava(PropertyBinder binder, Object target) {
        return binder.isInLava(target);
    }

    static int callGetTicksExisted(PropertyBinder binder, Object target) {
        return binder.getTicksExisted(target);
    }

    private String getCustomName(Object target) {
        return (String) customNameMethod.invokeObject(target);
    }

    private float getPrevRotationYawHead(Object target) {
        return prevRotationYawHead.getFloat(target);
    }

    private boolean isOffsetFree(Object target, double x, double y, double z) {
        return isOffsetFreeMethod.invokeBoolean(target, Double.valueOf(x), Double.valueOf(y), Double.valueOf(z));
    }

    static float callGetPrevRotationYaw(PropertyBinder binder, Object target) {
        return binder.getPrevRotationYaw(target);
    }

    static void callSetMotionX(PropertyBinder binder, Object target, double value) {
        binder.setMotionX(target, value);
    }

    private boolean isAlive(Object target) {
        return isAliveMethod.invokeBoolean(target);
    }

    private void setLastTickPosX(Object target, double value) {
        lastTickPosX.set(target, value);
    }

    static void callSetFlag(PropertyBinder binder, Object target, int flag, boolean value) {
        binder.setFlag(target, flag, value);
    }

    private void setRidingEntity(Object target, Object value) {
        ridingEntity.set(target, value);
    }

    static void callSetPrevPosZ(PropertyBinder binder, Object target, double value) {
        binder.setPrevPosZ(target, value);
    }

    // XOR-decodes the name cached at the slot packed into the key.
    private static int decode(long key) {
        int slot = (int) (key >>> 46);
        if (decoded[slot] != null) {
            return slot;
        }
        Object raw = resolved[slot];
        if (!(raw instanceof String)) {
            return slot;
        }
        int counter = 0;
        int shift;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 58;
                break;
            case 1:
                shift = 12;
                break;
            case 2:
                shift = 33;
                break;
            case 3:
                shift = 39;
                break;
            case 4:
                shift = 19;
                break;
            case 5:
                shift = 53;
                break;
            case 6:
                shift = 30;
                break;
            case 7:
                shift = 16;
                break;
            case 8:
                shift = 11;
                break;
            case 9:
                shift = 37;
                break;
            case 10:
                shift = 20;
                break;
            case 11:
                shift = 14;
                break;
            case 12:
                shift = 9;
                break;
            case 13:
                shift = 5;
                break;
            case 14:
                shift = 8;
                break;
            case 15:
                shift = 7;
                break;
            case 16:
                shift = 13;
                break;
            case 17:
                shift = 60;
                break;
            case 18:
                shift = 55;
                break;
            case 19:
                shift = 0;
                break;
            case 20:
                shift = 4;
                break;
            case 21:
                shift = 56;
                break;
            case 22:
                shift = 50;
                break;
            case 23:
                shift = 24;
                break;
            case 24:
                shift = 32;
                break;
            case 25:
                shift = 43;
                break;
            case 26:
                shift = 29;
                break;
            case 27:
                shift = 54;
                break;
            case 28:
                shift = 10;
                break;
            case 29:
                shift = 25;
                break;
            case 30:
                shift = 40;
                break;
            case 31:
                shift = 59;
                break;
            case 32:
                shift = 6;
                break;
            case 33:
                shift = 41;
                break;
            case 34:
                shift = 31;
                break;
            case 35:
                shift = 26;
                break;
            case 36:
                shift = 46;
                break;
            case 37:
                shift = 36;
                break;
            case 38:
                shift = 17;
                break;
            case 39:
                shift = 62;
                break;
            case 40:
                shift = 45;
                break;
            case 41:
                shift = 28;
                break;
            case 42:
                shift = 51;
                break;
            case 43:
                shift = 44;
                break;
            case 44:
                shift = 22;
                break;
            case 45:
                shift = 35;
                break;
            case 46:
                shift = 2;
                break;
            case 47:
                shift = 48;
                break;
            case 48:
                shift = 15;
                break;
            case 49:
                shift = 1;
                break;
            case 50:
                shift = 23;
                break;
            case 51:
                shift = 52;
                break;
            case 52:
                shift = 49;
                break;
            case 53:
                shift = 38;
                break;
            case 54:
                shift = 18;
                break;
            case 55:
                shift = 34;
                break;
            case 56:
                shift = 42;
                break;
            case 57:
                shift = 3;
                break;
            case 58:
                shift = 61;
                break;
            case 59:
                shift = 57;
                break;
            case 60:
                shift = 27;
                break;
            case 61:
                shift = 47;
                break;
            case 62:
                shift = 21;
                break;
            default:
                shift = 63;
                break;
        }
        int offset = shift;
        int[] keys = new int[6];
        for (int index = 0; index < 6; index++) {
            int part = (int) (key >>> 7 * (5 - index) & 0x7fL) - offset;
            if (part < 0) {
                part += 128;
            }
            keys[index] = part;
        }
        char[] chars = ((String) raw).toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int part = keys[index % keys.length];
            if (part == 0) {
                break;
            }
            chars[index] ^= part;
        }
        decoded[slot] = new String(chars);
        return slot;
    }

    static void callSetRotationPitch(PropertyBinder binder, Object target, float value) {
        binder.setRotationPitch(target, value);
    }

    private void setPrevPosX(Object target, double value) {
        prevPosX.set(target, value);
    }

    private boolean canAttack(Object target, Object source) {
        return canAttackMethod.invokeBoolean(target, source);
    }

    static boolean callIsCollidedVertically(PropertyBinder binder, Object target) {
        return binder.isCollidedVertically(target);
    }

    static double callGetLastTickPosY(PropertyBinder binder, Object target) {
        return binder.getLastTickPosY(target);
    }

    static void callSetPrevRotationPitch(PropertyBinder binder, Object target, float value) {
        binder.setPrevRotationPitch(target, value);
    }

    private void moveRelativeVec(Object target, float amount, Object direction) {
        moveRelativeMethod.invoke(target, amount, direction);
    }

    private void turn(Object target, float first, float second) {
        turnMethod.invoke(target, first, second);
    }

    private void setPrevRotationYaw(Object target, float value) {
        prevRotationYaw.set(target, value);
    }

    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Field inherited = findField(interfaces[index], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private Random getRand(Object target) {
        return (Random) rand.get(target);
    }

    static void callSetUniqueId(PropertyBinder binder, Object target, UUID value) {
        binder.setUniqueId(target, value);
    }

    private double getLastTickPosX(Object target) {
        return lastTickPosX.getDouble(target);
    }

    static boolean callIsAlive(PropertyBinder binder, Object target) {
        return binder.isAlive(target);
    }

    static boolean callIsDead(PropertyBinder binder, Object target) {
        return binder.isDead(target);
    }

    static boolean callIsInWeb(PropertyBinder binder, Object target) {
        return binder.isInWeb(target);
    }

    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor,
            MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = lookupHandle(lookup, site, descriptor, type,
                    ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void applyFallState(Object target, double distance, boolean flag, Object state, Object pos) {
        fallMethod.invoke(target, distance, flag, state, pos);
    }

    private Object getDataTracker(Object target) {
        return dataTracker.get(target);
    }

    private long getServerPosZ(Object target) {
        try {
            if (GameVersion.current() >= 23) {
                return serverPosZ.getLong(target);
            }
        } catch (BindingException failure) {
            throw passThrough(failure);
        }
        return serverPosZ.getInt(target);
    }

    private float getDistanceWalked(Object target) {
        return distanceWalked.getFloat(target);
    }

    static float callGetDistanceTo(PropertyBinder binder, Object target, Object other) {
        return binder.getDistanceTo(target, other);
    }

    private void setPrevRenderYawOffset(Object target, float value) {
        prevRenderYawOffset.set(target, value);
    }

    private void moveWithType(Object target, Object moverType, Object offset) {
        moveVecMethod.invoke(target, moverType, offset);
    }

    private Object getWorld(Object target) {
        return world.get(target);
    }

    private float getRenderYawOffset(Object target) {
        return renderYawOffset.getFloat(target);
    }

    static Object callGetDataTracker(PropertyBinder binder, Object target) {
        return binder.getDataTracker(target);
    }

    static boolean callIsImmuneToFire(PropertyBinder binder, Object target) {
        return binder.isImmuneToFire(target);
    }

    private boolean isInWeb(Object target) {
        return inWeb.getBoolean(target);
    }

    static void callSetPrevPosY(PropertyBinder binder, Object target, double value) {
        binder.setPrevPosY(target, value);
    }

    static boolean callIsSprinting(PropertyBinder binder, Object target) {
        return binder.isSprinting(target);
    }

    static void callSetOnGround(PropertyBinder binder, Object target, boolean value) {
        binder.setOnGround(target, value);
    }

    static boolean callIsOnGround(PropertyBinder binder, Object target) {
        return binder.isOnGround(target);
    }

    private void setDead(Object target, boolean value) {
        dead.set(target, value);
    }

    private void setLastTickPosY(Object target, double value) {
        lastTickPosY.set(target, value);
    }

    private Object getLook(Object target, float partialTicks) {
        return lookMethod.invokeObject(target, partialTicks);
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private void markDead(Object target) {
        setDeadMethod.invoke(target);
    }

    static Object callGetDeltaMovement(PropertyBinder binder, Object target) {
        return binder.getDeltaMovement(target);
    }

    static void callBaseTick(PropertyBinder binder, Object target) {
        binder.baseTick(target);
    }

    private void setInvisible(Object target, boolean value) {
        setInvisibleMethod.invoke(target, value);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    static boolean callIsInWater(PropertyBinder binder, Object target) {
        return binder.isInWater(target);
    }

    private void setFlag(Object target, int flag, boolean value) {
        setFlagMethod.invoke(target, flag, value);
    }

    private float getHeight(Object target) {
        return height.getFloat(target);
    }

    private void addVelocity(Object target, double x, double y, double z) {
        addVelocityMethod.invoke(target, x, y, z);
    }

    private double getPosZ(Object target) {
        return posZ.getDouble(target);
    }

    static void callHandleFallState(PropertyBinder binder, Object target, double distance, boolean flag,
            Object state, Object pos) {
        binder.handleFallState(target, distance, flag, state, pos);
    }

    static void callStartRiding(PropertyBinder binder, Object target, Object vehicle, boolean force) {
        binder.startRiding(target, vehicle, force);
    }

    private void setLocationAndAngles(Object target, double x, double y, double z, float yaw, float pitch) {
        setLocationAndAnglesMethod.invoke(target, x, y, z, yaw, pitch);
    }

    static void callMoveWithType(PropertyBinder binder, Object target, Object moverType, Object offset) {
        binder.moveWithType(target, moverType, offset);
    }

    private double getPrevPosZ(Object target) {
        return prevPosZ.getDouble(target);
    }

    static boolean callIsBurning(PropertyBinder binder, Object target) {
        return binder.isBurning(target);
    }

    static double callGetPrevPosY(PropertyBinder binder, Object target) {
        return binder.getPrevPosY(target);
    }

    static boolean callIsInsideBlock(PropertyBinder binder, Object target) {
        return binder.isInsideBlock(target);
    }

    static float callGetFallDistance(PropertyBinder binder, Object target) {
        return binder.getFallDistance(target);
    }

    private int getTicksExisted(Object target) {
        return ticksExisted.getInt(target);
    }

    static String callGetName(PropertyBinder binder, Object target) {
        return binder.getName(target);
    }

    private Object getDeltaMovement(Object target) {
        return deltaMovement.get(target);
    }

    static void callSetPosition(PropertyBinder binder, Object target, double x, double y, double z) {
        binder.setPosition(target, x, y, z);
    }

    private boolean isWet(Object target) {
        return isWetMethod.invokeBoolean(target);
    }

    private boolean isGlowing(Object target) {
        return isGlowingMethod.invokeBoolean(target);
    }

    private float getRotationPitch(Object target) {
        return rotationPitch.getFloat(target);
    }

    private boolean isInvisible(Object target) {
        return isInvisibleMethod.invokeBoolean(target);
    }

    static double callGetMotionZ(PropertyBinder binder, Object target) {
        return binder.getMotionZ(target);
    }

    static boolean callIsOffsetFree(PropertyBinder binder, Object target, double x, double y, double z) {
        return binder.isOffsetFree(target, x, y, z);
    }

    private void setPrevPosY(Object target, double value) {
        prevPosY.set(target, value);
    }

    static float callGetRotationYaw(PropertyBinder binder, Object target) {
        return binder.getRotationYaw(target);
    }

    private void setSneaking(Object target, boolean value) {
        setSneakingMethod.invoke(target, value);
    }

    static float callGetWidth(PropertyBinder binder, Object target) {
        return binder.getWidth(target);
    }

    static void callSetDead(PropertyBinder binder, Object target, boolean value) {
        binder.setDead(target, value);
    }

    private void setPosX(Object target, double value) {
        posX.set(target, value);
    }

    private boolean isSneaking(Object target) {
        return isSneakingMethod.invokeBoolean(target);
    }

    private double getLastTickPosY(Object target) {
        return lastTickPosY.getDouble(target);
    }

    private int getEntityId(Object target) {
        return entityId.getInt(target);
    }

    private void setMotionZ(Object target, double value) {
        motionZ.set(target, value);
    }

    static String callGetCustomName(PropertyBinder binder, Object target) {
        return binder.getCustomName(target);
    }

    private float getWidth(Object target) {
        return width.getFloat(target);
    }

    private Object fetchWorld(Object target) {
        return worldMethod.invokeObject(target);
    }

    private void setFallDistance(Object target, float value) {
        fallDistance.set(target, value);
    }

    static void callSetPrevPosX(PropertyBinder binder, Object target, double value) {
        binder.setPrevPosX(target, value);
    }

    private double getPosX(Object target) {
        return posX.getDouble(target);
    }

    static void callSetLastTickPosZ(PropertyBinder binder, Object target, double value) {
        binder.setLastTickPosZ(target, value);
    }

    private float getPrevRenderYawOffset(Object target) {
        return prevRenderYawOffset.getFloat(target);
    }

    static void callSetRidingEntity(PropertyBinder binder, Object target, Object value) {
        binder.setRidingEntity(target, value);
    }

    static double callGetPosZ(PropertyBinder binder, Object target) {
        return binder.getPosZ(target);
    }

    static void callUpdateFallState(PropertyBinder binder, Object target, double distance, boolean flag,
            Object state, Object pos) {
        binder.updateFallState(target, distance, flag, state, pos);
    }

    // The first character of the descriptor selects the kind of member handle.
    private static MethodHandle lookupHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor,
            MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Object unused = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00de' && kind != '\u00ec' && kind != 'E' && kind != '\u00c5') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'B') {
                    handle = lookup.findVirtual(declaringClass, name, memberType);
                } else if (kind == 'J') {
                    handle = lookup.findStatic(declaringClass, name, memberType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, memberType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class memberType = field.getType();
                if (kind == '\u00de') {
                    handle = lookup.findGetter(declaringClass, name, memberType);
                } else if (kind == '\u00ec') {
                    handle = lookup.findSetter(declaringClass, name, memberType);
                } else if (kind == 'E') {
                    handle = lookup.findStaticGetter(declaringClass, name, memberType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, memberType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count,
            Class[] parameters) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == count) {
                    int index = 0;
                    while (true) {
                        if (index >= count) {
                            return method;
                        }
                        if (parameterTypes[index] != parameters[index]) {
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        return null;
    }

    private boolean isRiding(Object target) {
        return isRidingMethod.invokeBoolean(target);
    }

    private static Class resolveClass(long key) {
        Object unused = null;
        int slot = decode(key);
        Object entry = resolved[slot];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(decoded[slot]);
                resolved[slot] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) entry;
        return type;
    }

    private int getServerPosY(Object target) {
        return serverPosY.getInt(target);
    }

    private double getPosY(Object target) {
        return posY.getDouble(target);
    }

    static void callSetPrevRotationYaw(PropertyBinder binder, Object target, float value) {
        binder.setPrevRotationYaw(target, value);
    }

    static double callGetLastTickPosZ(PropertyBinder binder, Object target) {
        return binder.getLastTickPosZ(target);
    }

    static void callSetServerPosX(PropertyBinder binder, Object target, int value) {
        binder.setServerPosX(target, value);
    }

    private void setSprinting(Object target, boolean value) {
        setSprintingMethod.invoke(target, value);
    }

    private void setCollidedVertically(Object target, boolean value) {
        collidedVertically.set(target, value);
    }

    private void setTicksExisted(Object target, int value) {
        ticksExisted.set(target, value);
    }

    private void setCollided(Object target, boolean value) {
        collided.set(target, value);
    }

    private boolean isOnGround(Object target) {
        return onGround.getBoolean(target);
    }

    private float getRotationYawHead(Object target) {
        return rotationYawHead.getFloat(target);
    }

    private void setPosition(Object target, double x, double y, double z) {
        setPositionMethod.invoke(target, x, y, z);
    }

    static float callGetBrightness(PropertyBinder binder, Object target) {
        return binder.getBrightness(target);
    }

    private double getMotionY(Object target) {
        return motionY.getDouble(target);
    }

    static float callGetRotationPitch(PropertyBinder binder, Object target) {
        return binder.getRotationPitch(target);
    }

    private void move(Object target, double x, double y, double z) {
        this.moveMethod.invoke(target, x, y, z);
    }

    private void moveRelative(Object target, float first, float second, float third, float fourth) {
        try {
            if (GameVersion.current() >= 23) {
                moveRelativeMethod.invoke(target, first, second, third, fourth);
                return;
            }
        } catch (BindingException failure) {
            throw passThrough(failure);
        }
        moveRelativeMethod.invoke(target, first, third, fourth);
    }

    private int getFireTicks(Object target) {
        return fireTicks.getInt(target);
    }

    static boolean callIsWet(PropertyBinder binder, Object target) {
        return binder.isWet(target);
    }

    private void setRotationYaw(Object target, float value) {
        rotationYaw.set(target, value);
    }

    private boolean isInsideBlock(Object target) {
        return isInsideBlockMethod.invokeBoolean(target);
    }

    private Object getBoundingBox(Object target) {
        return boundingBox.get(target);
    }

    static void callSetPrevRenderYawOffset(PropertyBinder binder, Object target, float value) {
        binder.setPrevRenderYawOffset(target, value);
    }

    static Object callGetPositionVec(PropertyBinder binder, Object target) {
        return binder.getPositionVec(target);
    }

    public static String getTag() {
        return tag;
    }

    private void setPosY(Object target, double value) {
        posY.set(target, value);
    }

    static void callSetSprinting(PropertyBinder binder, Object target, boolean value) {
        binder.setSprinting(target, value);
    }

    private void setWorld(Object target, Object value) {
        world.set(target, value);
    }

    static double callGetPosX(PropertyBinder binder, Object target) {
        return binder.getPosX(target);
    }

    private String getName(Object target) {
        return (String) nameMethod.invokeObject(target);
    }

    static float callGetEyeHeight(PropertyBinder binder, Object target) {
        return binder.getEyeHeight(target);
    }

    static UUID callFetchUniqueId(PropertyBinder binder, Object target) {
        return binder.fetchUniqueId(target);
    }

    static void callSetFire(PropertyBinder binder, Object target, int value) {
        binder.setFire(target, value);
    }

    private double getMotionX(Object target) {
        return motionX.getDouble(target);
    }

    // Entries are "<owner>\b<name>\b<type>" with class ids in base 36.
    private static Field resolveField(long key) {
        int slot = decode(key);
        Object entry = resolved[slot];
        if (entry instanceof String) {
            String spec = decoded[slot];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nextSeparator = spec.indexOf(8, separator);
            String fieldName = spec.substring(separator, nextSeparator);
            nextSeparator++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(nextSeparator), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    resolved[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int index = 0; index < interfaces.length; index++) {
                        Field inherited = findField(interfaces[index], fieldName, fieldType);
                        if (inherited != null) {
                            resolved[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(270636372395817L);
                }
            }
        }
        return (Field) entry;
    }

    private boolean isInLava(Object target) {
        return isInLavaMethod.invokeBoolean(target);
    }

    static void callSetMotionZ(PropertyBinder binder, Object target, double value) {
        binder.setMotionZ(target, value);
    }

    private float getDistanceTo(Object target, Object other) {
        return distanceToMethod.invokeFloat(target, other);
    }

    static long callGetServerPosZ(PropertyBinder binder, Object target) {
        return binder.getServerPosZ(target);
    }

    private void setRenderYawOffset(Object target, float value) {
        renderYawOffset.set(target, value);
    }

    private Object getDisplayName(Object target) {
        return displayNameMethod.invokeObject(target);
    }

    private float getRotationYaw(Object target) {
        return rotationYaw.getFloat(target);
    }

    private void setDistanceWalkedModified(Object target, float value) {
        distanceWalkedModified.set(target, value);
    }

    static void callMoveRelative(PropertyBinder binder, Object target, float first, float second, float third,
            float fourth) {
        binder.moveRelative(target, first, second, third, fourth);
    }

    static void callSetLastTickPosX(PropertyBinder binder, Object target, double value) {
        binder.setLastTickPosX(target, value);
    }

    private void baseTick(Object target) {
        baseTickMethod.invoke(target);
    }

    static boolean callIsNoClip(PropertyBinder binder, Object target) {
        return binder.isNoClip(target);
    }

    private float getFallDistance(Object target) {
        return fallDistance.getFloat(target);
    }

    static void callMoveTyped(PropertyBinder binder, Object target, Object moverType, double x, double y,
            double z) {
        binder.moveTyped(target, moverType, x, y, z);
    }

    private void setUniqueId(Object target, UUID value) {
        uniqueId.set(target, value);
    }

    static void callMoveRelativeVec(PropertyBinder binder, Object target, float amount, Object direction) {
        binder.moveRelativeVec(target, amount, direction);
    }

    private boolean isCollidedHorizontally(Object target) {
        return this.collidedHorizontally.getBoolean(target);
    }

    private void moveTyped(Object target, Object moverType, double x, double y, double z) {
        this.moveMethod.invoke(target, moverType, x, y, z);
    }

    private double getPrevPosX(Object target) {
        return prevPosX.getDouble(target);
    }

    private boolean isDead(Object target) {
        return dead.getBoolean(target);
    }

    static float callGetPrevRotationPitch(PropertyBinder binder, Object target) {
        return binder.getPrevRotationPitch(target);
    }

    private boolean isEntityAlive(Object target) {
        return isEntityAliveMethod.invokeBoolean(target);
    }

    private float getDistanceWalkedModified(Object target) {
        return distanceWalkedModified.getFloat(target);
    }

    static void callSetPosX(PropertyBinder binder, Object target, double value) {
        binder.setPosX(target, value);
    }

    private boolean isCollidedVertically(Object target) {
        return collidedVertically.getBoolean(target);
    }

    private boolean isCollided(Object target) {
        return collided.getBoolean(target);
    }

    private boolean isSprinting(Object target) {
        return isSprintingMethod.invokeBoolean(target);
    }

    static void callSetWorld(PropertyBinder binder, Object target, Object value) {
        binder.setWorld(target, value);
    }

    private UUID fetchUniqueId(Object target) {
        return (UUID) uniqueIdMethod.invokeObject(target);
    }

    static boolean callIsInvisible(PropertyBinder binder, Object target) {
        return binder.isInvisible(target);
    }

    static Object callGetVehicle(PropertyBinder binder, Object target) {
        return binder.getVehicle(target);
    }

    static double callGetPrevPosX(PropertyBinder binder, Object target) {
        return binder.getPrevPosX(target);
    }

    private void setMotionX(Object target, double value) {
        motionX.set(target, value);
    }

    private int getServerPosX(Object target) {
        return serverPosX.getInt(target);
    }

    static double callGetPrevPosZ(PropertyBinder binder, Object target) {
        return binder.getPrevPosZ(target);
    }

    static float callGetPrevRotationYawHead(PropertyBinder binder, Object target) {
        return binder.getPrevRotationYawHead(target);
    }

    static void callUpdateFall(PropertyBinder binder, Object target, double distance, boolean flag) {
        binder.updateFall(target, distance, flag);
    }

    static void callPlaySound(PropertyBinder binder, Object target, String sound, float volume, float pitch) {
        binder.playSound(target, sound, volume, pitch);
    }

    static boolean callCanAttack(PropertyBinder binder, Object target, Object source) {
        return binder.canAttack(target, source);
    }

    private Object getVehicle(Object target) {
        return vehicleMethod.invokeObject(target);
    }

    private boolean isBurning(Object target) {
        return isBurningMethod.invokeBoolean(target);
    }

    private double getLastTickPosZ(Object target) {
        return lastTickPosZ.getDouble(target);
    }

    private void handleFallState(Object target, double distance, boolean flag, Object state, Object pos) {
        fallMethod.invoke(target, distance, flag, state, pos);
    }

    static void callSetDistanceWalkedModified(PropertyBinder binder, Object target, float value) {
        binder.setDistanceWalkedModified(target, value);
    }

    static float callGetRotationYawHead(PropertyBinder binder, Object target) {
        return binder.getRotationYawHead(target);
    }

    public static void setTag(String tag) {
        PropertyBinder.tag = tag;
    }

    static float callGetDistanceWalked(PropertyBinder binder, Object target) {
        return binder.getDistanceWalked(target);
    }

    private void setOnGround(Object target, boolean value) {
        onGround.set(target, value);
    }

    private Object getNameObject(Object target) {
        return nameMethod.invokeObject(target);
    }

    static boolean callIsCollidedHorizontally(PropertyBinder binder, Object target) {
        return binder.isCollidedHorizontally(target);
    }

    private void updateFall(Object target, double distance, boolean flag) {
        fallMethod.invoke(target, distance, flag);
    }

    private void setMotionY(Object target, double value) {
        motionY.set(target, value);
    }

    static float callGetHeight(PropertyBinder binder, Object target) {
        return binder.getHeight(target);
    }

    private boolean isInWater(Object target) {
        return isInWaterMethod.invokeBoolean(target);
    }

    private void updateFallState(Object target, double distance, boolean flag, Object state, Object pos) {
        fallMethod.invoke(target, distance, flag, state, pos);
    }

    private double getMotionZ(Object target) {
        return motionZ.getDouble(target);
    }

    static void callTurn(PropertyBinder binder, Object target, float first, float second) {
        binder.turn(target, first, second);
    }

    static int callGetEntityId(PropertyBinder binder, Object target) {
        return binder.getEntityId(target);
    }

    static Object callGetLook(PropertyBinder binder, Object target, float partialTicks) {
        return binder.getLook(target, partialTicks);
    }

    private static BindingException passThrough(BindingException failure) {
        return failure;
    }

    static int callGetFireTicks(PropertyBinder binder, Object target) {
        return binder.getFireTicks(target);
    }

    static void callSetRotationYaw(PropertyBinder binder, Object target, float value) {
        binder.setRotationYaw(target, value);
    }

    public void setDistanceWalked(Object target, float value) {
        distanceWalked.set(target, value);
    }

    private boolean isNoClip(Object target) {
        return noClip.getBoolean(target);
    }

    static void callSetCollidedVertically(PropertyBinder binder, Object target, boolean value) {
        binder.setCollidedVertically(target, value);
    }

    private void setLastTickPosZ(Object target, double value) {
        lastTickPosZ.set(target, value);
    }

    static void callSetLastTickPosY(PropertyBinder binder, Object target, double value) {
        binder.setLastTickPosY(target, value);
    }

    static double callGetMotionX(PropertyBinder binder, Object target) {
        return binder.getMotionX(target);
    }

    private void setRotationYawHead(Object target, float value) {
        rotationYawHead.set(target, value);
    }

    // Entries are "<owner>\b<name>\b<param>...\b<return>\b" with class ids in base 36.
    private static Method resolveMethod(long key) {
        int slot = decode(key);
        Object entry = resolved[slot];
        if (entry instanceof String) {
            String spec = decoded[slot];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nextSeparator = spec.indexOf(8, separator);
            String methodName = spec.substring(separator, nextSeparator);
            int partCount = -1;
            int position = nextSeparator;
            do {
                partCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = partCount - 1];
            Class returnType = null;
            int start = nextSeparator + 1;
            for (int index = 0; index < partCount; index++) {
                int end = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (index < paramCount) {
                    paramTypes[index] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolved[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(270636372395817L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int index = 0; index < interfaces.length; index++) {
                        Method method = findMethod(interfaces[index], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolved[slot] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(270636372395817L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(methodName).append('(');
            int index = 0;
            while (index < paramCount) {
                buffer.append(paramTypes[index].getName());
                if (++index < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    private void setPrevRotationYawHead(Object target, float value) {
        prevRotationYawHead.set(target, value);
    }

    static boolean callIsSneaking(PropertyBinder binder, Object target) {
        return binder.isSneaking(target);
    }

    static void callMove(PropertyBinder binder, Object target, double x, double y, double z) {
        binder.move(target, x, y, z);
    }

    static void callAddVelocity(PropertyBinder binder, Object target, double x, double y, double z) {
        binder.addVelocity(target, x, y, z);
    }

    private void playSound(Object target, String sound, float volume, float pitch) {
        playSoundMethod.invoke(target, sound, volume, pitch);
    }

    static Object callGetWorld(PropertyBinder binder, Object target) {
        return binder.getWorld(target);
    }

    static boolean callIsGlowing(PropertyBinder binder, Object target) {
        return binder.isGlowing(target);
    }

    static double callGetPosY(PropertyBinder binder, Object target) {
        return binder.getPosY(target);
    }

    static Object callGetRidingEntity(PropertyBinder binder, Object target) {
        return binder.getRidingEntity(target);
    }

    static void callSetTicksExisted(PropertyBinder binder, Object target, int value) {
        binder.setTicksExisted(target, value);
    }

    static void callSetLocationAndAngles(PropertyBinder binder, Object target, double x, double y, double z,
            float yaw, float pitch) {
        binder.setLocationAndAngles(target, x, y, z, yaw, pitch);
    }

    static void callSetPrevRotationYawHead(PropertyBinder binder, Object target, float value) {
        binder.setPrevRotationYawHead(target, value);
    }

    static Object callGetBoundingBox(PropertyBinder binder, Object target) {
        return binder.getBoundingBox(target);
    }

    private float getPrevRotationYaw(Object target) {
        return prevRotationYaw.getFloat(target);
    }

    private static void initTables() {
        Object[] resolved = PropertyBinder.resolved;
        resolved[0] = "";
        resolved[1] = int.class;
        decoded[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    static boolean callIsRiding(PropertyBinder binder, Object target) {
        return binder.isRiding(target);
    }

    static float callGetPrevRenderYawOffset(PropertyBinder binder, Object target) {
        return binder.getPrevRenderYawOffset(target);
    }

    static double callGetMotionY(PropertyBinder binder, Object target) {
        return binder.getMotionY(target);
    }

    static float callGetDistanceWalkedModified(PropertyBinder binder, Object target) {
        return binder.getDistanceWalkedModified(target);
    }

    static boolean callIsEntityAlive(PropertyBinder binder, Object target) {
        return binder.isEntityAlive(target);
    }

    static boolean callIsCollided(PropertyBinder binder, Object target) {
        return binder.isCollided(target);
    }

    static Object callGetNameObject(PropertyBinder binder, Object target) {
        return binder.getNameObject(target);
    }

    private void setRotationPitch(Object target, float value) {
        rotationPitch.set(target, value);
    }

    private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] parameters) {
        Method method = findDeclaredMethod(owner, name, returnType, count, parameters);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Method inherited = findMethod(interfaces[index], name, returnType, count, parameters);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    static void callSetPosZ(PropertyBinder binder, Object target, double value) {
        binder.setPosZ(target, value);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String ticksExistedKey(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PropertyBinder.class, "", bootstrapType()),
                        null);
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the cached call site in the given cell and returns the decoded name.
    private static String linkedName(int cell, int id, long key) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String rotationYawKey(int id, long key) {
        return linkedName(2, id, key);
    }

    private static String rotationPitchKey(int id, long key) {
        return linkedName(3, id, key);
    }

    private static String onGroundKey(int id, long key) {
        return linkedName(4, id, key);
    }

    private static String entityIdKey(int id, long key) {
        return linkedName(5, id, key);
    }

    private static String posXKey(int id, long key) {
        return linkedName(6, id, key);
    }

    private static String posYKey(int id, long key) {
        return linkedName(7, id, key);
    }

    private static String posZKey(int id, long key) {
        return linkedName(8, id, key);
    }

    private static String prevRotationYawKey(int id, long key) {
        return linkedName(9, id, key);
    }

    private static String prevRotationPitchKey(int id, long key) {
        return linkedName(10, id, key);
    }

    private static String prevPosXKey(int id, long key) {
        return linkedName(11, id, key);
    }

    private static String prevPosYKey(int id, long key) {
        return linkedName(12, id, key);
    }

    private static String prevPosZKey(int id, long key) {
        return linkedName(13, id, key);
    }

    private static String worldKey(int id, long key) {
        return linkedName(14, id, key);
    }

    private static String ridingEntityKey(int id, long key) {
        return linkedName(15, id, key);
    }

    private static String randKey(int id, long key) {
        return linkedName(16, id, key);
    }

    private static String deadKey(int id, long key) {
        return linkedName(17, id, key);
    }

    private static String fallDistanceKey(int id, long key) {
        return linkedName(18, id, key);
    }

    private static String fireTicksKey(int id, long key) {
        return linkedName(19, id, key);
    }

    private static String uniqueIdKey(int id, long key) {
        return linkedName(20, id, key);
    }

    private static String noClipKey(int id, long key) {
        return linkedName(21, id, key);
    }

    private static String deltaMovementKey(int id, long key) {
        return linkedName(22, id, key);
    }

    private static String positionVecKey(int id, long key) {
        return linkedName(23, id, key);
    }

    private static String collidedHorizontallyKey(int id, long key) {
        return linkedName(24, id, key);
    }

    private static String boundingBoxKey(int id, long key) {
        return linkedName(25, id, key);
    }

    private static String collidedVerticallyKey(int id, long key) {
        return linkedName(26, id, key);
    }

    private static String collidedKey(int id, long key) {
        return linkedName(27, id, key);
    }

    private static String eyeHeightKey(int id, long key) {
        return linkedName(28, id, key);
    }

    private static String distanceToKey(int id, long key) {
        return linkedName(29, id, key);
    }

    private static String nameKey(int id, long key) {
        return linkedName(30, id, key);
    }

    private static String turnKey(int id, long key) {
        return linkedName(31, id, key);
    }

    private static String updateKey(int id, long key) {
        return linkedName(32, id, key);
    }

    private static String lookKey(int id, long key) {
        return linkedName(33, id, key);
    }

    private static String yOffsetKey(int id, long key) {
        return linkedName(34, id, key);
    }

    private static String baseTickKey(int id, long key) {
        return linkedName(35, id, key);
    }

    private static String isRidingKey(int id, long key) {
        return linkedName(36, id, key);
    }

    private static String vehicleKey(int id, long key) {
        return linkedName(37, id, key);
    }

    private static String isAliveKey(int id, long key) {
        return linkedName(38, id, key);
    }

    private static String motionXKey(int id, long key) {
        return linkedName(39, id, key);
    }

    private static String motionYKey(int id, long key) {
        return linkedName(40, id, key);
    }

    private static String motionZKey(int id, long key) {
        return linkedName(41, id, key);
    }

    private static String lastTickPosXKey(int id, long key) {
        return linkedName(42, id, key);
    }

    private static String lastTickPosYKey(int id, long key) {
        return linkedName(43, id, key);
    }

    private static String lastTickPosZKey(int id, long key) {
        return linkedName(44, id, key);
    }

    private static String legacyCollidedHorizontallyKey(int id, long key) {
        return linkedName(45, id, key);
    }

    private static String widthKey(int id, long key) {
        return linkedName(46, id, key);
    }

    private static String heightKey(int id, long key) {
        return linkedName(47, id, key);
    }

    private static String legacyCollidedVerticallyKey(int id, long key) {
        return linkedName(48, id, key);
    }

    private static String legacyCollidedKey(int id, long key) {
        return linkedName(49, id, key);
    }

    private static String legacyDistanceToKey(int id, long key) {
        return linkedName(50, id, key);
    }

    private static String isBurningKey(int id, long key) {
        return linkedName(51, id, key);
    }

    private static String version13NameKey(int id, long key) {
        return linkedName(52, id, key);
    }

    private static String legacyNameKey(int id, long key) {
        return linkedName(53, id, key);
    }

    private static String eyeHeightMethodKey(int id, long key) {
        return linkedName(54, id, key);
    }

    private static String legacyTurnKey(int id, long key) {
        return linkedName(55, id, key);
    }

    private static String legacyUpdateKey(int id, long key) {
        return linkedName(56, id, key);
    }

    private static String canAttackKey(int id, long key) {
        return linkedName(57, id, key);
    }

    private static String inWebKey(int id, long key) {
        return linkedName(58, id, key);
    }

    private static String distanceWalkedKey(int id, long key) {
        return linkedName(59, id, key);
    }

    private static String variantDistanceWalkedModifiedKey(int id, long key) {
        return linkedName(60, id, key);
    }

    private static String distanceWalkedModifiedKey(int id, long key) {
        return linkedName(61, id, key);
    }

    private static String version13FallKey(int id, long key) {
        return linkedName(62, id, key);
    }

    private static String variantDisplayNameKey(int id, long key) {
        return linkedName(63, id, key);
    }

    private static String version13DisplayNameKey(int id, long key) {
        return linkedName(64, id, key);
    }

    private static String version13MountKey(int id, long key) {
        return linkedName(65, id, key);
    }

    private static String fallKey(int id, long key) {
        return linkedName(66, id, key);
    }

    private static String midFallKey(int id, long key) {
        return linkedName(67, id, key);
    }

    private static String legacyFallKey(int id, long key) {
        return linkedName(68, id, key);
    }

    private static String worldMethodKey(int id, long key) {
        return linkedName(69, id, key);
    }

    private static String legacyWorldMethodKey(int id, long key) {
        return linkedName(70, id, key);
    }

    private static String displayNameKey(int id, long key) {
        return linkedName(71, id, key);
    }

    private static String mountKey(int id, long key) {
        return linkedName(72, id, key);
    }

    private static String dataTrackerKey(int id, long key) {
        return linkedName(73, id, key);
    }

    private static String lastPositionVecKey(int id, long key) {
        return linkedName(74, id, key);
    }

    private static String moveVecKey(int id, long key) {
        return linkedName(75, id, key);
    }

    private static String moveRelativeVecKey(int id, long key) {
        return linkedName(76, id, key);
    }

    private static String serverPosZKey(int id, long key) {
        return linkedName(77, id, key);
    }

    private static String moveTypedKey(int id, long key) {
        return linkedName(78, id, key);
    }

    private static String moveRelativeKey(int id, long key) {
        return linkedName(79, id, key);
    }

    private static String legacyDataTrackerKey(int id, long key) {
        return linkedName(80, id, key);
    }

    private static String serverPosXKey(int id, long key) {
        return linkedName(81, id, key);
    }

    private static String serverPosYKey(int id, long key) {
        return linkedName(82, id, key);
    }

    private static String legacyServerPosZKey(int id, long key) {
        return linkedName(83, id, key);
    }

    private static String legacyMoveRelativeKey(int id, long key) {
        return linkedName(84, id, key);
    }

    private static String playSoundKey(int id, long key) {
        return linkedName(85, id, key);
    }

    private static String customNameKey(int id, long key) {
        return linkedName(86, id, key);
    }

    private static String moveKey(int id, long key) {
        return linkedName(87, id, key);
    }

    private static String rotationYawHeadKey(int id, long key) {
        return linkedName(88, id, key);
    }

    private static String prevRotationYawHeadKey(int id, long key) {
        return linkedName(89, id, key);
    }

    private static String renderYawOffsetKey(int id, long key) {
        return linkedName(90, id, key);
    }

    private static String prevRenderYawOffsetKey(int id, long key) {
        return linkedName(91, id, key);
    }

    private static String isSneakingKey(int id, long key) {
        return linkedName(92, id, key);
    }

    private static String isSprintingKey(int id, long key) {
        return linkedName(93, id, key);
    }

    private static String isInvisibleKey(int id, long key) {
        return linkedName(94, id, key);
    }

    private static String isWetKey(int id, long key) {
        return linkedName(95, id, key);
    }

    private static String isInWaterKey(int id, long key) {
        return linkedName(96, id, key);
    }

    private static String brightnessKey(int id, long key) {
        return linkedName(97, id, key);
    }

    private static String isOffsetFreeKey(int id, long key) {
        return linkedName(98, id, key);
    }

    private static String legacyIsOffsetFreeKey(int id, long key) {
        return linkedName(99, id, key);
    }

    private static String isGlowingKey(int id, long key) {
        return linkedName(100, id, key);
    }

    private static String setPositionKey(int id, long key) {
        return linkedName(101, id, key);
    }

    private static String isEntityAliveKey(int id, long key) {
        return linkedName(102, id, key);
    }

    private static String isImmuneToFireKey(int id, long key) {
        return linkedName(103, id, key);
    }

    private static String isInLavaKey(int id, long key) {
        return linkedName(104, id, key);
    }

    private static String legacyIsInLavaKey(int id, long key) {
        return linkedName(105, id, key);
    }

    private static String alternateSetDeadKey(int id, long key) {
        return linkedName(106, id, key);
    }

    private static String setDeadKey(int id, long key) {
        return linkedName(107, id, key);
    }

    private static String isInsideBlockKey(int id, long key) {
        return linkedName(108, id, key);
    }

    private static String setFireKey(int id, long key) {
        return linkedName(109, id, key);
    }

    private static String setFlagKey(int id, long key) {
        return linkedName(110, id, key);
    }

    private static String uniqueIdMethodKey(int id, long key) {
        return linkedName(111, id, key);
    }

    private static String setLocationAndAnglesKey(int id, long key) {
        return linkedName(112, id, key);
    }

    private static String legacySetLocationAndAnglesKey(int id, long key) {
        return linkedName(113, id, key);
    }

    private static String setSprintingKey(int id, long key) {
        return linkedName(114, id, key);
    }

    private static String addVelocityKey(int id, long key) {
        return linkedName(115, id, key);
    }

    private static String setSneakingKey(int id, long key) {
        return linkedName(116, id, key);
    }

    private static String setInvisibleKey(int id, long key) {
        return linkedName(117, id, key);
    }

    private static String eyePositionKey(int id, long key) {
        return linkedName(118, id, key);
    }

    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(119);
        if (linked == null) {
            try {
                linked = Linkage.keep(119, MethodHandles.lookup().findStatic(PropertyBinder.class, "", dispatchType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(119, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(119, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(120);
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
