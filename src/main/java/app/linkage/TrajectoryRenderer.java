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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TrajectoryRenderer extends Module {
    private final HighlightBase yellowFilter;
    private final RedHighlight targetGroup = new RedHighlight();
    private final BooleanSetting colorToggle;
    private final HighlightBase whiteFilter;
    private static final String[] decodedStrings;
    private static final Object[] resolvedMembers;
    private final BooleanSetting hitToggle;
    private final HighlightBase purpleFilter;
    private final BooleanSetting lineToggle;
    private final SelfTarget boxRenderer = new SelfTarget();
    private final BooleanSetting visibleToggle;
    private final CameraState renderManager;
    private final BooleanSetting enabledToggle;

    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // The first character of the call name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00e7' && kind != '\u00d5' && kind != 'A' && kind != 'c') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e3') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == 'w') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00e7') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00d5') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 'A') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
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

    public TrajectoryRenderer() {
        super(Strings.get(995), -16535661, ModuleCategory.RENDER, Strings.get(996));
        this.purpleFilter = new HighlightBase(Collections.singleton(Constants.PURPLE_TARGET_TYPE), new Color(173, 12, 255));
        this.yellowFilter = new HighlightBase(Collections.singleton(Constants.YELLOW_TARGET_TYPE), new Color(255, 238, 154));
        this.whiteFilter = new HighlightBase(Collections.singleton(Constants.WHITE_TARGET_TYPE), new Color(255, 255, 255));
        this.enabledToggle = BooleanSetting.create(this, decodeString0(997, 298903830753287L), true);
        this.visibleToggle = BooleanSetting.create(this, decodeString1(998, 298903830753287L), true);
        this.hitToggle = BooleanSetting.create(this, decodeString2(999, 298903830753287L), false);
        this.colorToggle = BooleanSetting.create(this, decodeString3(1000, 298903830753287L), false);
        this.lineToggle = BooleanSetting.create(this, decodeString4(1001, 298903830753287L), false);
        this.renderManager = Settings.getValueHolder();
        addSettings(this.enabledToggle, this.visibleToggle, this.hitToggle, this.colorToggle, this.lineToggle);
    }

    private static RenderException wrapException(final RenderException ex) {
        return ex;
    }

    private void drawTrajectory(final ValueHolder4 trajectory, final PaintStyle paintCheck) {
        try {
            if (!trajectory.isInstance(Constants.ARROW_TYPE)) {
                return;
            }
        } catch (RenderException ex) {
            throw wrapException(ex);
        }
        final TextField2 player = Settings.getPlayer();
        final World world = Settings.getWorld();
        Color color = paintCheck.toColor(trajectory.getHandle());
        if (color == null) {
            color = new Color(255, 255, 255);
        }
        GlStateHelper.pushGlState();
        GL11.glLineWidth(1.5f);
        GLColor.setColorIfChanged(color);
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glBegin(GL11.GL_LINE_STRIP);
        double px = trajectory.getPosX();
        double py = trajectory.getPosY();
        double pz = trajectory.getPosZ();
        double mx = trajectory.getMotionX();
        double my = trajectory.getMotionY();
        double mz = trajectory.getMotionZ();
        this.addVertex(px, py, pz);
        while (true) {
            final float r = paintCheck.getSpacing();
            final BoundingBox box = BoundingBox.fromBounds(px - r, py, pz - r, px + r, py + paintCheck.getPadding(), pz + r);
            final Vec32 start = Vec32.of(px, py, pz);
            Vec32 end = Vec32.of(px + mx, py + my, pz + mz);
            Node2 rayResult = new Node2(world.rayTraceBlocks(start, end, false, trajectory.isInstance(Constants.IGNORE_BLOCKS_TYPE), false, trajectory));
            try {
                if (Config3.getCachedValue() >= 35) {
                    if (!rayResult.getType().equals(CachedRef.miss())) {
                        end = Vec32.of(rayResult.getPosition().getX(), rayResult.getPosition().getY(), rayResult.getPosition().getZ());
                    }
                } else if (rayResult.hasHit()) {
                    end = Vec32.of(rayResult.getPosition().getX(), rayResult.getPosition().getY(), rayResult.getPosition().getZ());
                }
            } catch (RenderException ex) {
                throw wrapException(ex);
            }

            final List entities = world.getEntitiesWithinBox(player, box.addCoord(mx, my, mz).expand(1.0, 1.0, 1.0));
            double lowestDist = 0.0;
            for (final Object entityObj : entities) {
                final Entity2 rider = new Entity2(entityObj);
                try {
                    if (!rider.isInstance(Constants.LIVING_TYPE)) {
                        continue;
                    }
                    if (rider.isInstance(Constants.EXCLUDED_TYPE)) {
                        continue;
                    }
                    if (!rider.canBeCollidedWith() || rider.equals(player)) {
                        continue;
                    }
                } catch (RenderException ex) {
                    throw wrapException(ex);
                }
                final Node2 suResult = new Node2(rider.getBoundingBox().expand(0.3, 0.3, 0.3).calculateIntercept(start, end));
                if (suResult.hasHit()) {
                    final double curDist = start.distanceTo(suResult.getPosition());
                    try {
                        if (curDist < lowestDist || lowestDist == 0.0) {
                            lowestDist = curDist;
                            suResult.setTarget(rider);
                            rayResult = suResult;
                        }
                    } catch (RenderException ex) {
                        throw wrapException(ex);
                    }
                }
            }
            px += mx;
            py += my;
            pz += mz;
            // Stop once the path hits a block or an entity
            try {
                if (Config3.getCachedValue() >= 35) {
                    if (!rayResult.getType().equals(CachedRef.miss())) {
                        rayResult.getPosition().getX();
                        rayResult.getPosition().getY();
                        rayResult.getPosition().getZ();
                        break;
                    }
                } else if (rayResult.hasHit()) {
                    rayResult.getPosition().getX();
                    rayResult.getPosition().getY();
                    rayResult.getPosition().getZ();
                    break;
                }
            } catch (RenderException ex) {
                throw wrapException(ex);
            }
            try {
                if (py < -128.0) {
                    break;
                }
            } catch (RenderException ex) {
                throw wrapException(ex);
            }

            try {
                mx *= (trajectory.isInWater() ? 0.8 : 0.99);
            } catch (RenderException ex) {
                throw wrapException(ex);
            }
            try {
                my *= (trajectory.isInWater() ? 0.8 : 0.99);
            } catch (RenderException ex) {
                throw wrapException(ex);
            }
            try {
                mz *= (trajectory.isInWater() ? 0.8 : 0.99);
            } catch (RenderException ex) {
                throw wrapException(ex);
            }
            my -= 0.05;
            this.addVertex(px + mx, py + my, pz + mz);
        }
        GL11.glEnd();
        GL11.glDisable(GL11.GL_LINE_SMOOTH);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glPopMatrix();
    }

    private void addVertex(final double px, final double py, final double pz) {
        GL11.glVertex3d(px - CameraState.getInterpolatedYaw(), py - CameraState.getLastYaw(), pz - CameraState.getLastPitch());
    }

    @MethodHint
    public void onRender(final RenderEvent2 event) {
        for (Object trajectoryObj : Settings.getWorld().getLoadedEntities()) {
            final Entity2 trajectory = new Entity2(trajectoryObj);
            if (!trajectory.isInstance(Constants.ARROW_TYPE)) {
                continue;
            }
            final ValueHolder4 holder = new ValueHolder4(trajectory.getHandle());
            final PaintStyle check = this.findCheck(holder);
            try {
                if (check == null) continue;
                this.drawTrajectory(holder, check);
            } catch (RenderException ex) {
                throw wrapException(ex);
            }
        }
    }

    private List<PaintStyle> collectChecks() {
        final List<PaintStyle> checks = new ArrayList<PaintStyle>();
        try {
            if (this.enabledToggle.getCurrent()) {
                checks.add(this.targetGroup);
            }
        } catch (RenderException ex) {
            throw wrapException(ex);
        }
        try {
            if (this.hitToggle.getCurrent()) {
                checks.add(this.boxRenderer);
            }
        } catch (RenderException ex) {
            throw wrapException(ex);
        }
        try {
            if (this.visibleToggle.getCurrent()) {
                checks.add(this.purpleFilter);
            }
        } catch (RenderException ex) {
            throw wrapException(ex);
        }
        try {
            if (this.colorToggle.getCurrent()) {
                checks.add(this.yellowFilter);
            }
        } catch (RenderException ex) {
            throw wrapException(ex);
        }
        try {
            if (this.lineToggle.getCurrent()) {
                checks.add(this.whiteFilter);
            }
        } catch (RenderException ex) {
            throw wrapException(ex);
        }
        return checks;
    }

    private PaintStyle findCheck(final ValueHolder4 trajectory) {
        try {
            if (trajectory.isInGround()) {
                return null;
            }
        } catch (RenderException ex) {
            throw wrapException(ex);
        }
        RenderException e = null;
        try {
            if (trajectory.getPosX() == trajectory.getPrevPosX() && trajectory.getPosZ() == trajectory.getPrevPosZ()) {
                return null;
            }
        } catch (RenderException ex) {
            try {
                throw wrapException(ex);
            }
            catch (RenderException renderException) {
                e = renderException;
                throw wrapException(e);
            }
        }
        for (final PaintStyle shape : this.collectChecks()) {
            try {
                if (shape.accepts(trajectory)) {
                    return shape;
                }
                continue;
            }
            catch (RenderException exx) {
                throw wrapException(exx);
            }
        }
        return null;
    }

    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object member = resolvedMembers[index];
        if (member instanceof String) {
            String descriptor = decodedStrings[index];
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
                    resolvedMembers[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            resolvedMembers[index] = inherited;
                            return inherited;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(252732208587284L);
                }
            }
        } else {
            return (Field) member;
        }
    }

    // Decodes the member descriptor at the index packed into the key and caches it.
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (decodedStrings[index] != null) {
            return index;
        } else {
            Object encoded = resolvedMembers[index];
            if (!(encoded instanceof String)) {
                return index;
            } else {
                byte shift;
                switch ((int) (key >>> 42 & 63L)) {
                    case 0:
                        shift = 63;
                        break;
                    case 1:
                        shift = 55;
                        break;
                    case 2:
                        shift = 18;
                        break;
                    case 3:
                        shift = 37;
                        break;
                    case 4:
                        shift = 43;
                        break;
                    case 5:
                        shift = 61;
                        break;
                    case 6:
                        shift = 27;
                        break;
                    case 7:
                        shift = 21;
                        break;
                    case 8:
                        shift = 40;
                        break;
                    case 9:
                        shift = 14;
                        break;
                    case 10:
                        shift = 48;
                        break;
                    case 11:
                        shift = 16;
                        break;
                    case 12:
                        shift = 7;
                        break;
                    case 13:
                        shift = 44;
                        break;
                    case 14:
                        shift = 50;
                        break;
                    case 15:
                        shift = 47;
                        break;
                    case 16:
                        shift = 57;
                        break;
                    case 17:
                        shift = 52;
                        break;
                    case 18:
                        shift = 46;
                        break;
                    case 19:
                        shift = 31;
                        break;
                    case 20:
                        shift = 36;
                        break;
                    case 21:
                        shift = 11;
                        break;
                    case 22:
                        shift = 1;
                        break;
                    case 23:
                        shift = 2;
                        break;
                    case 24:
                        shift = 45;
                        break;
                    case 25:
                        shift = 9;
                        break;
                    case 26:
                        shift = 26;
                        break;
                    case 27:
                        shift = 10;
                        break;
                    case 28:
                        shift = 56;
                        break;
                    case 29:
                        shift = 30;
                        break;
                    case 30:
                        shift = 60;
                        break;
                    case 31:
                        shift = 62;
                        break;
                    case 32:
                        shift = 20;
                        break;
                    case 33:
                        shift = 17;
                        break;
                    case 34:
                        shift = 0;
                        break;
                    case 35:
                        shift = 54;
                        break;
                    case 36:
                        shift = 22;
                        break;
                    case 37:
                        shift = 6;
                        break;
                    case 38:
                        shift = 8;
                        break;
                    case 39:
                        shift = 35;
                        break;
                    case 40:
                        shift = 32;
                        break;
                    case 41:
                        shift = 5;
                        break;
                    case 42:
                        shift = 12;
                        break;
                    case 43:
                        shift = 58;
                        break;
                    case 44:
                        shift = 23;
                        break;
                    case 45:
                        shift = 33;
                        break;
                    case 46:
                        shift = 51;
                        break;
                    case 47:
                        shift = 38;
                        break;
                    case 48:
                        shift = 39;
                        break;
                    case 49:
                        shift = 59;
                        break;
                    case 50:
                        shift = 19;
                        break;
                    case 51:
                        shift = 3;
                        break;
                    case 52:
                        shift = 24;
                        break;
                    case 53:
                        shift = 34;
                        break;
                    case 54:
                        shift = 42;
                        break;
                    case 55:
                        shift = 4;
                        break;
                    case 56:
                        shift = 28;
                        break;
                    case 57:
                        shift = 41;
                        break;
                    case 58:
                        shift = 13;
                        break;
                    case 59:
                        shift = 25;
                        break;
                    case 60:
                        shift = 49;
                        break;
                    case 61:
                        shift = 29;
                        break;
                    case 62:
                        shift = 53;
                        break;
                    default:
                        shift = 15;
                }

                int[] mask = new int[6];

                for (int i = 0; i < 6; i++) {
                    int value = (int) (key >>> 7 * (5 - i) & 127L) - shift;
                    mask[i] = value >= 0 ? value : value + 128;
                }

                char[] chars = ((String) encoded).toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    int value = mask[i % mask.length];
                    if (value == 0) {
                        break;
                    }

                    chars[i] = (char) (chars[i] ^ value);
                }

                decodedStrings[index] = new String(chars);
                return index;
            }
        }
    }

    private static void initStrings() {
        resolvedMembers[0] = "";
        resolvedMembers[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field;
        if ((field = findDeclaredField(owner, name, type)) != null) {
            return field;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    if ((field = findFieldInHierarchy(interfaces[i], name, type)) != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (actualTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }

        return null;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        MethodHandle handle = null;

        try {
            handle = dispatchHandle();
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method;
        if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
            return method;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    if ((method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object member = resolvedMembers[index];
        if (!(member instanceof String)) {
            return (Method) member;
        } else {
            String descriptor = decodedStrings[index];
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

            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int start = nameEnd + 1;

            // The last listed type is the return type, the ones before it are the parameters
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
                    resolvedMembers[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(252732208587284L);
                    break;
                }
            }

            Class searched = owner;

            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolvedMembers[index] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(252732208587284L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for (int i = 0; i < parameterCount; i++) {
                message.append(parameterTypes[i].getName());
                if (i + 1 < parameterCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
    }

    private static Class resolveClass(long key) {
        Object member = null;
        int index = decodeIndex(key);
        member = resolvedMembers[index];
        Class resolved;
        try {
            if (member instanceof String) {
                resolved = Class.forName(decodedStrings[index]);
                resolvedMembers[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        resolved = (Class) member;
        return resolved;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(TrajectoryRenderer.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException thrown) {
                LinkageError error = CallSiteLinkage.failure(thrown);
                linked = CallSiteLinkage.keep(1, null, error);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString2(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString3(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeString4(int id, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle dispatchHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(TrajectoryRenderer.class, "", dispatchType());
                linked = CallSiteLinkage.keep(6, handle, null);
            } catch (ReflectiveOperationException thrown) {
                LinkageError error = CallSiteLinkage.failure(thrown);
                linked = CallSiteLinkage.keep(6, null, error);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    static {
        resolvedMembers = new Object[5];
        decodedStrings = new String[5];
        initStrings();
    }

    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class) arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error;
                error = new IncompatibleClassChangeError(thrown.getMessage());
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static {
            cells = new AtomicReferenceArray<>(7);
        }
    }
}
