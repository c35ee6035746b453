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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TargetOverlay extends Module {
    private BooleanSetting settings = BooleanSetting.create(this, stringSiteA(1132, 305460600668956L), true);

    private List<BlockPos> positions = new CopyOnWriteArrayList<>();
    private HashMap<BlockPos, RankedCounter> chunkData = new HashMap<>();

    private World lastWorld;
    private Timer timer;
    int tickCounter = 0;

    @MethodHint
    public void onClientTick(ActionEvent2 event) {
        if (Config3.getCachedValue() != 15) return;

        if (!Settings.world().isReady()) return;

        if (tickCounter++ < 20) return;
        collectTargets();
        tickCounter = 0;

    }

    @MethodHint
    public void onRender(RenderEvent2 event) {
        World world = event.getWorld();
        if (world.isNull()) return;
        if (!world.equals(lastWorld)) {
            positions.clear();
            chunkData.clear();
            return;
        }

        TextField2 player = event.getPlayer();

        double pX = player.posX(), pZ = player.posZ();
        int x, y, z;
        RemoteHandle state;
        for (BlockPos largePos : positions) {
            x = largePos.getRed();
            y = largePos.getBlue();
            z = largePos.getGreen();
            state = world.createSample(x, y, z);
            if (BlockCollisions.matchesPattern(state)) {
                if (!(MathUtil.distance(pX, 0.0, pZ, x, 0.0, z) > 100.0))
                    continue;
            }
            positions.remove(largePos);
            chunkData.remove(largePos);
        }

        try {
            if (timer.hasElapsed(500L)) {
                timer.reset();
                computeTargets();
            }

            RankedCounter data;
            for (final Map.Entry<BlockPos, RankedCounter> entry : chunkData.entrySet()) {
                data = entry.getValue();
                for(int i = 1; i < 4; i++)
                    for(ResolvedKey item : data.getKeys(i))
                        SpriteCache.renderAtUnit(item.major, item.minor);
            }

            GameHost.skipState = true;
            RenderUtils.disabled = true;

            int prevTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

            final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    blend = GL11.glIsEnabled(GL11.GL_BLEND),
                    lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
            event.getContext().setScale(1.0);
            if (lighting)
                GlState.disableLighting();

            GlState.setDepthMask(false);
            GlState.disableDepthTest();
            GlState.setBlendFunc(770, 771, 1, 0);
            if (cull)
                GlState.disableCullFace();

            if (!blend)
                GlState.enableBlend();

            RenderUtils.shadowRect.begin();
            MatrixStack.pushMatrix();
            for (Map.Entry<BlockPos, RankedCounter> entry : chunkData.entrySet())
                drawEntry(event, entry.getValue());

            MatrixStack.popMatrix();
            RenderUtils.shadowRect.end();
            GlState.enableDepthTest();

            GlState.enableTexture2D();
            GlState.setDepthMask(true);
            if (lighting)
                GlState.enableLighting();

            GlState.disableBlend();
            GlState.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            event.getContext().restoreScale(1.0);

            if (!blend)
                GlState.disableBlend();
            if (cull)
                GlState.enableCullFace();

            RenderUtils.disabled = false;
            GameHost.skipState = false;
            GlState.bindTexture(prevTexture);
        } catch (Exception e) {
            AppController.reportError(e);
        }
    }

    @Override
    public void updatePositions() {
        TextField2 player = Settings.player();
        if(player.isNull()) return;
        World world = Settings.world();
        if(world.isNull()) return;

        int pX = (int)player.posX(), pY = (int)player.posY(),
                pZ = (int)player.posZ();
        int x, y, z;
        RemoteHandle state;
        BlockPos pos;

        if(world.isNull() || !world.equals(lastWorld)) {
            positions.clear();
            chunkData.clear();
        }
        lastWorld = world;

        if (Config3.getCachedValue() == 15) return;

        int r = 100; // max 100
        for (int i = -r; i < r; i++)
            for (int j = -r; j < r; j++)
                // scan upwards first, then downwards
                for (int dir = 0; dir != -1; ) {
                    dir = (dir == 0 ? 1 : -1);
                    for (int k = 0; k < 20; k++) {
                        if(player.isNull() || world.isNull())
                            return;

                        x = pX + i;
                        y = pY + (k * dir);
                        z = pZ + j;

                        state = world.createSample(x, y, z);
                        if (BlockCollisions.matchesPattern(state)) {
                            pos = BlockPos.of(x, y, z);
                            boolean inmap = new DynamicLinker23(state).matchesName(world, x, y, z);

                            if (!positions.contains(pos) && !inmap)
                                positions.add(pos);
                        }

                    }
                }
    }
    private void collectTargets() {
        World world = Settings.world();
        List<TileLoader> hunks = world.getLoadedChunks();
        TextField2 player = Settings.player();
        double pX = player.posX();
        player.posY();
        double pZ = player.posZ();

        int cY, cX, cZ, offset;
        char[] data;
        for(TileLoader chunk : hunks) {
            for(CharsHandle extendedblockstorage : chunk.getSections()) {
                if (extendedblockstorage.getCount() > 0) {
                    data = extendedblockstorage.getChars();
                    cY = extendedblockstorage.getBaseY();
                    cX = chunk.getChunkX();
                    cZ = chunk.getChunkZ();

                    offset = (int)MathUtil.distance(pX, 0.0, pZ, cX << 4, 0, cZ << 4);
                    if(offset > 100) continue;

                    scanChunk(data, cX, cY, cZ);
                }
            }
        }
    }

    private void scanChunk(char[] data, int cX, int cY, int cZ) {
        int i4096;
        int localX, localY, localZ, x, y, z;
        int blockId, metadata;
        RemoteHandle state;
        BlockPos pos;

        for(int i = 0; i < data.length; i++) {
            i4096 = data[i];
            blockId = i4096 >> 4;
            metadata = i4096 & 0xF;
            if(blockId != 26) continue;


            localX = i % 16;
            localY = (i / 256) + cY;
            localZ = (i / 16) % 16;
            x = (cX << 4) + localX;
            y = localY;
            z = (cZ << 4) + localZ;
            state = Settings.world().createSample(x, y, z);
            pos = BlockPos.of(x, y, z);

            boolean inmap = new DynamicLinker23(state).matchesName(Settings.world(), x, y, z);
            if (positions.contains(pos) || inmap) continue;
            positions.add(pos);

            chunkData.put(pos, new RankedCounter(pos));
        }
    }

    private void computeTargets() {
        final World world = Settings.world();
        int metadata, blockId, range = 4, offset;
        RemoteHandle state;

        for(BlockPos pos : positions) {
            if(!chunkData.containsKey(pos))
                chunkData.put(pos, new RankedCounter(pos));

            RankedCounter data = chunkData.get(pos);
            data.clear();
            RemoteHandle playerst = world.createSample(pos.getRed(), pos.getBlue(), pos.getGreen());
            DynamicLinker23 handle = new DynamicLinker23(playerst);

            int highestValue = handle.evaluate(world, pos.getRed(), pos.getBlue(), pos.getGreen()).getKind();

            for(int rx = 1, dx, dz; rx < range; rx++) {
                dx = -rx;
                dz = -rx;
                int X = rx, Z = rx;
                int shiftX = 0, shiftZ = 0;
                if(highestValue == 2) {
                    Z++;
                    shiftZ++;
                }
                if(highestValue == 3) {
                    dz--;
                    shiftZ--;
                }
                if(highestValue == 4) {
                    X++;
                    shiftX++;
                }
                if(highestValue == 5) {
                    dx--;
                    shiftX--;
                }
                for(int v = 0; v <= rx; v++)
                    for(int dxx = dx; dxx <= X; dxx++)
                        for(int dzz = dz; dzz <= Z; dzz++) {
                            if(dxx == dx || dxx == X || dzz == dz || dzz == Z || Math.abs(v) == Math.abs(rx)) {
                                double dist = MathUtil.distance(pos.getRed(), 0.0, pos.getGreen(), pos.getRed() + dxx, 0.0, pos.getGreen() + dzz) + v;
                                double dist2 = MathUtil.distance(pos.getRed() + shiftX, 0.0, pos.getGreen() + shiftZ, pos.getRed() + dxx, 0.0, pos.getGreen() + dzz) + v;
                                boolean flag = false;
                                if(dist > rx && dist2 > rx) flag = true;
                                state = world.createSample(pos.getRed() + dxx, pos.getBlue() + v, pos.getGreen() + dzz);
                                if(Config3.getCachedValue() >= 35){
                                    PackedPosition newpos = PackedPosition.of(pos.getRed() + dxx, pos.getBlue() + v, pos.getGreen() + dzz);
                                    blockId = state.actualState(world, newpos,
                                            world.getRegion(newpos))
                                            .block().id();
                                    metadata = -1;
                                } else {
                                    blockId = RemoteHandle.blockId(state);
                                    metadata = state.metadata(pos.getRed() + dxx, pos.getBlue() + v, pos.getGreen() + dzz);
                                }
                                offset = rx;
                                if(flag) offset++;
                                if(offset >= range) continue;
                                RankedCounter.increment(data, offset, blockId, metadata);
                            }
                        }
            }
            data.sortKeys();
        }
    }

    private void drawEntry(RenderEvent2 event, RankedCounter entry) {
        TextField2 player = event.getPlayer();
        double dX = CameraState.getRenderX(), dY = CameraState.getRenderY(), dZ = CameraState.getRenderZ();
        float pT = Settings.getTimer().getPartialTicks();

        double x = entry.getContext().getRed() - dX + 0.5;
        double y = entry.getContext().getBlue() - dY;
        double z = entry.getContext().getGreen() - dZ + 0.5;

        double pX = player.getPrevPosX() + (player.posX() - player.getPrevPosX()) * pT - dX;
        double pY = player.getPrevPosY() + (player.posY() - player.getPrevPosY()) * pT - dY;
        double pZ = player.getPrevPosZ() + (player.posZ() - player.getPrevPosZ()) * pT - dZ;

        new Color(0, 0, 0, 170);

        double dist = MathUtil.distance(x, y, z, pX, pY, pZ);
        double r = dist / 5.0;
        double scale = 0.01666666753590107 * (r * 0.3 * 3.0);

        float yaw, pitch;
        try {
            BoxRenderer.pushGlState();
            if(CameraController.isInitialized()) yaw = CameraController.getRoll();
            else yaw = Settings.getCamera().getYaw();
            if(CameraController.isInitialized()) pitch = CameraController.getPitch();
            else pitch = Settings.getCamera().getPitch();

                if (Config3.getCachedValue() >= 35 && Settings.getOptions().getPerspective() != 0) {
                    PositionHolder c = Settings.getViewer().getPosition();
                    double m1x = c.getVelocity().getX(),
                            m2x = CameraState.getRenderX();
                    double m1y = c.getVelocity().getY(),
                            m2y = CameraState.getRenderY();
                    double m1z = c.getVelocity().getZ(),
                            m2z = CameraState.getRenderZ();
                    GL11.glTranslated(x + (m2x - m1x), y + (m2y - m1y) + 1, z + (m2z - m1z));
                    GL11.glNormal3f(0f, 1f, 0f);
                    GL11.glRotatef(-yaw, 0, 1, 0);
                    GL11.glRotatef(pitch, 1, 0, 0);
                } else {
                    GL11.glTranslated(x + 0, y + 1, z);
                    GL11.glNormal3f(0.0F, 1.0F, 0.0F);
                    if(Config3.getCachedValue() >= 35) {
                        GL11.glRotatef(-yaw, 0.0F, 1.0F, 0.0F);
                        GL11.glRotatef(-pitch, -1.0F, 0.0F, 0.0F);
                    } else if(Settings.getOptions().getPerspective() == 2) {
                        GL11.glRotatef(-yaw, 0.0F, 1.0F, 0.0F);
                        GL11.glRotatef(pitch, -1.0F, 0.0F, 0.0F);
                    } else {
                        GL11.glRotatef(-yaw, 0.0F, 1.0F, 0.0F);
                        GL11.glRotatef(pitch, 1.0F, 0.0F, 0.0F);
                    }
                }

            GL11.glScaled(-scale, -scale, scale);
            double increment = dist;

            // draw target ranks
            List<ResolvedKey> sortedItems = new ArrayList<>();
            int numFound, loop;
            for(int i = 1; i < 4; i++) {
                List<ResolvedKey> items = entry.getKeys(i);
                numFound = 0;
                for(loop = 0; loop < items.size(); loop++) {
                    ResolvedKey item = items.get(loop);
                    if(item.isEmpty()) continue;
                    numFound++;
                    if(!sortedItems.contains(item))
                        sortedItems.add(item);
                }
                if(numFound == 0) break;
            }
            String overlay = (int)increment + stringSiteB(1133, 305460600668956L);
            TextRenderer f = AppController.current.getMonitor().getFont(1.2, false);
            int total = Math.max(sortedItems.size(), 1);
            float x1 = -(total * 18 + 6) / 2f, y1 =  -22f, x2 = (total * 18 + 6), y2 = 22f;
            if (settings.getCurrent()) {
                x2 = (float) Math.max(f.getStringWidth(overlay) + 10.0, x2);
                x1 = -x2 / 2f;
                y1 -= 8;
                y2 += 8;
            }
            RenderUtils.shadowRect.setActive(false);
            RenderUtils.shadowRect.configure(sortedItems.isEmpty(), settings.getCurrent().booleanValue());
            RenderUtils.drawRectSoftShadow(x1, y1, x2, y2);
            RenderUtils.shadowRect.setActive(true);


            float itemX = x1+4, itemY = y1 + y2 - 20;
            for(ResolvedKey sortedItem : sortedItems) {
                if(sortedItem.isEmpty()) continue;
                SpriteCache.renderAt(sortedItem.major, sortedItem.minor, itemX, itemY, 16, 16);
                itemX += 18;
            }

            if (settings.getCurrent())
                f.drawCenteredString(overlay, x1 + x2 / 2f, y1 + 2, -1);

            GL11.glPopMatrix();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public TargetOverlay() {
        super(Strings.get(1130), new Color(245, 0, 37).getRGB(), ModuleCategory.RENDER, Strings.get(1131));
        timer = new Timer();
        setTickRate(10L, true);
        addSettings(settings);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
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
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    private static MethodType callSiteType() {
        Class<?>[] p = new Class<?>[5];
        p[0] = MethodHandles.Lookup.class;
        p[1] = MutableCallSite.class;
        p[2] = String.class;
        p[3] = MethodType.class;
        p[4] = Object[].class;
        return MethodType.methodType(Object.class, p);
    }

    private static MethodHandle callBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(TargetOverlay.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringSiteType() {
        Class<?>[] p = new Class<?>[2];
        p[0] = int.class;
        p[1] = long.class;
        return MethodType.methodType(String.class, p);
    }

    private static String stringSiteB(int cell, long info) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cell, info);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = new Class<?>[3];
        p[0] = MethodHandles.Lookup.class;
        p[1] = String.class;
        p[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodHandle stringBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TargetOverlay.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static String stringSiteA(int cell, long info) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cell, info);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final String[] stringCache;
    private static int decodeIndex(long v) {
        int cell = (int) (v >>> 46);
        if (stringCache[cell] != null) return cell;
        Object cached = linkCache[cell];
        if (!(cached instanceof String)) return cell;
        int shift;
        switch ((int) ((v >>> 42) & 63)) {
            case 0: shift = 20; break;
            case 1: shift = 11; break;
            case 2: shift = 50; break;
            case 3: shift = 30; break;
            case 4: shift = 51; break;
            case 5: shift = 24; break;
            case 6: shift = 13; break;
            case 7: shift = 44; break;
            case 8: shift = 25; break;
            case 9: shift = 18; break;
            case 10: shift = 33; break;
            case 11: shift = 5; break;
            case 12: shift = 17; break;
            case 13: shift = 9; break;
            case 14: shift = 0; break;
            case 15: shift = 6; break;
            case 16: shift = 53; break;
            case 17: shift = 56; break;
            case 18: shift = 61; break;
            case 19: shift = 27; break;
            case 20: shift = 48; break;
            case 21: shift = 31; break;
            case 22: shift = 57; break;
            case 23: shift = 19; break;
            case 24: shift = 60; break;
            case 25: shift = 22; break;
            case 26: shift = 37; break;
            case 27: shift = 58; break;
            case 28: shift = 29; break;
            case 29: shift = 34; break;
            case 30: shift = 32; break;
            case 31: shift = 41; break;
            case 32: shift = 49; break;
            case 33: shift = 62; break;
            case 34: shift = 3; break;
            case 35: shift = 36; break;
            case 36: shift = 23; break;
            case 37: shift = 42; break;
            case 38: shift = 28; break;
            case 39: shift = 38; break;
            case 40: shift = 59; break;
            case 41: shift = 45; break;
            case 42: shift = 52; break;
            case 43: shift = 21; break;
            case 44: shift = 39; break;
            case 45: shift = 16; break;
            case 46: shift = 4; break;
            case 47: shift = 12; break;
            case 48: shift = 7; break;
            case 49: shift = 63; break;
            case 50: shift = 55; break;
            case 51: shift = 14; break;
            case 52: shift = 47; break;
            case 53: shift = 2; break;
            case 54: shift = 26; break;
            case 55: shift = 40; break;
            case 56: shift = 35; break;
            case 57: shift = 10; break;
            case 58: shift = 1; break;
            case 59: shift = 15; break;
            case 60: shift = 54; break;
            case 61: shift = 8; break;
            case 62: shift = 46; break;
            default: shift = 43; break;
        }
        int[] key = new int[6];
        for (int i = 0; i < key.length; i++) {
            int k = (int) ((v >>> (7 * (key.length - 1 - i))) & 127) - shift;
            if (k < 0) k += 128;
            key[i] = k;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = key[i % key.length];
            if (k == 0) break;
            chars[i] ^= k;
        }
        stringCache[cell] = new String(chars);
        return cell;
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final Object[] linkCache;

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                            ((MethodHandle) callBootstrapHandle()).asCollector(Object[].class, type.parameterCount()),
                            0,
                            lookup,
                            site,
                            name,
                            (Object) type
                    ),
                    type
            ));
        } catch (final Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return site;
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length == parameterCount) {
                    boolean match = true;
                    for (int i = 0; i < parameterCount; i++) {
                        if (params[i] != parameterTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return method;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long info) {
        int cell = decodeIndex(info);
        Object cachedValue = linkCache[cell];
        if (!(cachedValue instanceof String)) return (Method) cachedValue;
        String spec = stringCache[cell];
        int start = 0;
        int end = spec.indexOf(8, start);
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(start, end), Character.MAX_RADIX));
        start = end + 1;
        end = spec.indexOf(8, start);
        String name = spec.substring(start, end);
        start = end + 1;
        int separators = -1;
        int scan = end;
        do {
            separators++;
            scan++;
        } while ((scan = spec.indexOf(8, scan)) > -1);
        Class<?>[] parameterTypes = new Class<?>[separators - 1];
        Class<?> returnType = null;
        int segment = start;
        for (int i = 0; i < separators; i++) {
            end = spec.indexOf(8, segment);
            Class<?> type = resolveClass(Long.parseLong(spec.substring(segment, end), Character.MAX_RADIX));
            if (i < parameterTypes.length) parameterTypes[i] = type;
            returnType = type;
            segment = end + 1;
        }
        Class<?> cursor = owner;
        Method result = null;
        while (true) {
            result = findDeclaredMethod(cursor, name, returnType, parameterTypes.length, parameterTypes);
            if (result != null) {
                linkCache[cell] = result;
                return result;
            }
            if (cursor.getName().equals("java.lang.Object")) break;
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                resolveClass(231448597110425L);
                break;
            }
        }
        cursor = owner;
        while (true) {
            Class<?>[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    result = findMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                    if (result != null) {
                        linkCache[cell] = result;
                        return result;
                    }
                }
            }
            if (cursor.getName().equals("java.lang.Object")) break;
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                cursor = resolveClass(231448597110425L);
            }
        }
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < parameterTypes.length; i++) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) message.append(", ");
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind, MethodType type, long info) {
        char kindCode = kind.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle resolved;
        try {
            if (kindCode == 244 || kindCode == 213 || kindCode == 77 || kindCode == 216) {
                field = resolveField(info);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kindCode == 244) resolved = lookup.findGetter(owner, fieldName, fieldType);
                else if (kindCode == 213) resolved = lookup.findSetter(owner, fieldName, fieldType);
                else if (kindCode == 77) resolved = lookup.findStaticGetter(owner, fieldName, fieldType);
                else resolved = lookup.findStaticSetter(owner, fieldName, fieldType);
            } else {
                method = resolveMethod(info);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kindCode == 't') resolved = lookup.findVirtual(owner, methodName, methodType);
                else if (kindCode == 'L') resolved = lookup.findStatic(owner, methodName, methodType);
                else resolved = lookup.findSpecial(owner, methodName, methodType, owner);
            }
            return MethodHandles.dropArguments(resolved, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder out = new StringBuilder();
            out.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(out.toString());
        }
    }

    private static Class<?> resolveClass(long info) {
        int cell = decodeIndex(info);
        Object cachedValue = linkCache[cell];
        try {
            if (cachedValue instanceof String) {
                Class<?> resolved = Class.forName(stringCache[cell]);
                linkCache[cell] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) cachedValue;
    }

    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method found = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (found != null) return found;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces == null) return null;
        for (int i = 0; i < interfaces.length; i++) {
            found = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (found != null) return found;
        }
        return null;
    }

    private static Field resolveField(long info) {
        int cell = decodeIndex(info);
        Object cachedValue = linkCache[cell];
        if (!(cachedValue instanceof String)) return (Field) cachedValue;
        String spec = stringCache[cell];
        int start = 0;
        int end = spec.indexOf(8, start);
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(start, end), Character.MAX_RADIX));
        start = end + 1;
        end = spec.indexOf(8, start);
        String name = spec.substring(start, end);
        start = end + 1;
        Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(start), Character.MAX_RADIX));
        Class<?> cursor = owner;
        while (true) {
            Field found = findDeclaredField(cursor, name, fieldType);
            if (found != null) {
                linkCache[cell] = found;
                return found;
            }
            Class<?>[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    found = findField(interfaces[i], name, fieldType);
                    if (found != null) {
                        linkCache[cell] = found;
                        return found;
                    }
                }
            }
            if (cursor.getName().equals("java.lang.Object")) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                throw new RuntimeException(message.toString());
            }
            cursor = cursor.getSuperclass();
            if (cursor == null) {
                cursor = resolveClass(231448597110425L);
            }
        }
    }

    static {
        stringCache = new String[5];
        linkCache = new Object[5];
        initStrings();
    }

    private static Field findField(Class<?> owner, String name, Class<?> fieldType) {
        Field found = findDeclaredField(owner, name, fieldType);
        if (found != null) return found;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces == null) return null;
        for (int i = 0; i < interfaces.length; i++) {
            found = findField(interfaces[i], name, fieldType);
            if (found != null) return found;
        }
        return null;
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class<?> fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == fieldType) return field;
        }
        return null;
    }

    private static void initStrings() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }
}
