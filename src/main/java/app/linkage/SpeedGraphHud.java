/*
 * Records the local player's yaw and pitch once per tick into a rolling list of at most 100
 * samples, and draws that list every frame as four line graphs: absolute yaw, absolute pitch, and
 * the change between consecutive samples of each. The world-load handler picks a nearby entity as
 * target and starts a fresh sample. The packet handler creates the sample if needed and updates or
 * marks it. The tick handler appends it to the lists, and the render handler draws them. Every
 * handler that receives an event without a player or world clears all samples, as do enable,
 * disable and disconnect. The static helpers at the end resolve strings, classes, fields and
 * methods at run time through lazily linked call sites and a per-class lookup cache.
 */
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

import static org.lwjgl.opengl.GL11.*;

public class SpeedGraphHud extends Module {

    /**
     * Rolling history read by the graphs, oldest first. onTick trims from the front before each
     * append, so the list holds at most 100 entries after an append, matching the graphs' 100-step
     * x resolution.
     */
    private ArrayList<Vehicle> samples = new ArrayList<>();
    /**
     * Appended to alongside samples but never trimmed one entry at a time: it is emptied as a
     * whole once it reaches 100 entries, or by clearPending or clearSamples.
     */
    private ArrayList<Vehicle> pendingSamples = new ArrayList<>();
    /**
     * Sample being filled by packet events. It is null until onPlayersUpdate or the first packet
     * creates one, and clearSamples resets it to null. onTick appends this same reference, so
     * consecutive list entries point to one object until it is replaced.
     */
    private Vehicle currentSample;

    /**
     * Entity chosen by the last onPlayersUpdate, or null. When set, update packets anchor the
     * current sample at its position, and entity packets resolving to it mark the sample active.
     */
    private Entity2 target;

    /**
     * Holds the enable time in milliseconds as a decimal string; empty until the first onEnable.
     */
    private String timestamp;

    public SpeedGraphHud() {
        super(Constants.get(878), -256, ModuleCategory.RENDER, "");
        timestamp = "";
    }

    /**
     * Maps each sample's wrapped yaw linearly onto the box: 180 lands on the bottom edge, -180 on
     * the top edge and 0 on the red middle line. Worked: with y 20 and height 90, yaw 90 gives (90
     * - 180) / (-360) = 0.25, so the vertex sits at 20 + 90 - 22.5 = 87.5.
     */
    private void drawYawHistory(double x, double y, double width, double height) {
        TextRenderer fr = AppController.current.getMonitor().setTranslateEnabled(true);
        double padding = 5;
        Color bgColour = new Color(0, 0, 0, 200);
        Color borderColour = new Color(255, 255, 255, 200);
        Color lineColour = new Color(0, 255, 0, 255);

        float max = 180;
        float min = -180;

        // The border box extends by the padding on every side. With x 120 and width 200 it runs
        // from 115 and is 210 wide.
        RenderUtils.drawRectWithBorder(x - padding, y - padding, width + padding + padding, height + padding + padding, 1, borderColour, bgColour);

        // Thin red guide at half height marks the zero value of the scale.
        RenderUtils.drawLine(x, y + height / 2, x + width, y + height / 2, 0.25F, Color.RED);

        // The label is a decoded string followed by the current number of samples.
        fr.drawString(decodeString2(879, 287725696678080L) + samples.size(), x + 10, y, Color.WHITE);

        int resolution = 100;

        // Colour channels are scaled from 0–255 to 0–1 for glColor4d; the line strip below is
        // drawn in this colour.
        GL11.glColor4d(lineColour.getRed() / 255D, lineColour.getGreen() / 255D, lineColour.getBlue() / 255D, lineColour.getAlpha() / 255D);
        glLineWidth(1);
        glEnable(GL_LINE_SMOOTH);
        glBegin(GL_LINE_STRIP);

        // The step is fixed at a hundredth of the width, so a full list of 100 samples spans the
        // box exactly. Width 200 gives 2 pixels per sample; a shorter list leaves the right side
        // empty.
        double xStep = width / resolution;
        double cX = x;

        // Vertices are emitted in list order, so the oldest sample is leftmost and the newest is
        // rightmost.
        for (Vehicle sample : samples) {
            GL11.glVertex2d(cX, (float) (y + height - (MathUtil.wrapDegrees(Vehicle.getHeading(sample).getYaw()) - max) / (min - max) * height));
            cX += xStep;
        }

        glEnd();
    }


    /**
     * Same layout as the yaw history but over a ±90 range: pitch 90 sits on the bottom edge and
     * -90 on the top. Worked: pitch 45 with y 20 and height 90 gives (45 - 90) / (-180) = 0.25, a
     * vertex at 87.5.
     */
    private void drawPitchHistory(double x, double y, double width, double height) {
        TextRenderer fr = AppController.current.getMonitor().setTranslateEnabled(true);
        double padding = 5;
        Color bgColour = new Color(0, 0, 0, 200);
        Color borderColour = new Color(255, 255, 255, 200);
        Color lineColour = new Color(0, 255, 0, 255);

        float max = 90;
        float min = -90;

        RenderUtils.drawRectWithBorder(x - padding, y - padding, width + padding + padding, height + padding + padding, 1, borderColour, bgColour);

        RenderUtils.drawLine(x, y + height / 2, x + width, y + height / 2, 0.25F, Color.RED);

        // Label again shows the current sample count after a decoded prefix.
        fr.drawString(decodeString6(880, 287725696678080L) + samples.size(), x + 10, y, Color.WHITE);

        int resolution = 100;

        GL11.glColor4d(lineColour.getRed() / 255D, lineColour.getGreen() / 255D, lineColour.getBlue() / 255D, lineColour.getAlpha() / 255D);
        glLineWidth(1);
        glEnable(GL_LINE_SMOOTH);
        glBegin(GL_LINE_STRIP);

        double xStep = width / resolution;
        double cX = x;

        for (Vehicle sample : samples) {
            GL11.glVertex2d(cX, (float) (y + height - (MathUtil.wrapDegrees(Vehicle.getHeading(sample).getPitch()) - max) / (min - max) * height));
            cX += xStep;
        }

        glEnd();
    }


    /**
     * Runs two passes over the samples: the first sizes a symmetric scale from the largest step
     * between neighbours, the second plots each step. samples.get(0) requires a non-empty list;
     * onRender returns early when the list is empty.
     */
    private void drawYawDelta(double x, double y, double width, double height) {
        TextRenderer fr = AppController.current.getMonitor().setTranslateEnabled(true);
        double padding = 5;
        Color bgColour = new Color(0, 0, 0, 200);
        Color borderColour = new Color(255, 255, 255, 200);
        Color lineColour = new Color(0, 255, 0, 255);

        // The scale starts at 1, so an unchanging yaw still gives a nonzero range and min - max is
        // never zero in the plot below.
        float max = 1;
        float lastYaw = Vehicle.getHeading(samples.get(0)).getYaw();

        for (Vehicle sample : samples) {
            // Difference of raw yaw values, not wrapped. The first sample is compared with itself,
            // so its delta is 0.
            float delta = Vehicle.getHeading(sample).getYaw() - lastYaw;

            if (Math.abs(delta) > max) {
                // The scale becomes the floor of the largest magnitude seen. Worked: deltas 0.4,
                // -3.7 and 2.2 raise max to 3, which the label shows as 3.
                max = (float) Math.floor(Math.abs(delta));
            }

            lastYaw = Vehicle.getHeading(sample).getYaw();
        }

        // Mirrored lower bound, so the scale is centred on the red zero line.
        float min = -max;

        RenderUtils.drawRectWithBorder(x - padding, y - padding, width + padding + padding, height + padding + padding, 1, borderColour, bgColour);

        RenderUtils.drawLine(x, y + height / 2, x + width, y + height / 2, 0.25F, Color.RED);

        // The label shows the integer scale between two decoded strings.
        fr.drawString(decodeString3(881, 287725696678080L) + (int) max + decodeString4(882, 287725696678080L), x + 10, y, Color.WHITE);

        int resolution = 100;

        GL11.glColor4d(lineColour.getRed() / 255D, lineColour.getGreen() / 255D, lineColour.getBlue() / 255D, lineColour.getAlpha() / 255D);
        glLineWidth(1);
        glEnable(GL_LINE_SMOOTH);
        glBegin(GL_LINE_STRIP);

        double xStep = width / resolution;
        double cX = x;

        // Seeding with the first sample makes its delta zero, so the trace starts on the centre
        // line.
        float lastVal = Vehicle.getHeading(samples.get(0)).getYaw();

        for (Vehicle sample : samples) {
            // The offset from centre is delta / (min - max) * height / 2, where min - max =
            // -2·max. Worked: max 3, height 90 and delta 3 give 3 / -6 * 90 / 2 = -22.5, so
            // positive deltas plot upward, and a delta equal to max sits a quarter of the height
            // above the centre.
            GL11.glVertex2d(cX, (y + height / 2) + (Vehicle.getHeading(sample).getYaw() - lastVal) / (min - max) * height / 2);
            cX += xStep;
            lastVal = Vehicle.getHeading(sample).getYaw();
        }

        glEnd();
    }


    /**
     * Like drawYawDelta but over pitch, with wrapDegrees applied to each difference both when
     * sizing the scale and when plotting. Worked: pitch going from -10 to 5 is a delta of 15,
     * which raises max to 15.
     */
    private void drawPitchDelta(double x, double y, double width, double height) {
        TextRenderer fr = AppController.current.getMonitor().setTranslateEnabled(true);
        double padding = 5;
        Color bgColour = new Color(0, 0, 0, 200);
        Color borderColour = new Color(255, 255, 255, 200);
        Color lineColour = new Color(0, 255, 0, 255);

        float max = 1;
        float lastPitch = Vehicle.getHeading(samples.get(0)).getPitch();

        for (Vehicle sample : samples) {
            // Each step is wrapped before its magnitude is compared, so the scale matches the
            // wrapped values plotted below.
            float delta = MathUtil.wrapDegrees(Vehicle.getHeading(sample).getPitch() - lastPitch);

            if (Math.abs(delta) > max) {
                max = (float) Math.floor(Math.abs(delta));
            }

            lastPitch = Vehicle.getHeading(sample).getPitch();
        }

        float min = -max;

        RenderUtils.drawRectWithBorder(x - padding, y - padding, width + padding + padding, height + padding + padding, 1, borderColour, bgColour);

        RenderUtils.drawLine(x, y + height / 2, x + width, y + height / 2, 0.25F, Color.RED);

        fr.drawString(decodeString0(883, 287725696678080L) + (int) max + decodeString1(884, 287725696678080L), x + 10, y, Color.WHITE);

        int resolution = 100;

        GL11.glColor4d(lineColour.getRed() / 255D, lineColour.getGreen() / 255D, lineColour.getBlue() / 255D, lineColour.getAlpha() / 255D);
        glLineWidth(1);
        glEnable(GL_LINE_SMOOTH);
        glBegin(GL_LINE_STRIP);

        double xStep = width / resolution;
        double cX = x;

        float lastVal = Vehicle.getHeading(samples.get(0)).getPitch();

        for (Vehicle sample : samples) {
            // The same offset formula as the yaw delta, applied to the wrapped pitch step; it
            // needs the same non-empty list.
            GL11.glVertex2d(cX, (y + height / 2) + MathUtil.wrapDegrees(Vehicle.getHeading(sample).getPitch() - lastVal) / (min - max) * height / 2);
            cX += xStep;
            lastVal = Vehicle.getHeading(sample).getPitch();
        }

        glEnd();
    }

    /**
     * Plots the absolute ratio of wrapped yaw to wrapped pitch, rising from the bottom edge: a
     * ratio of 1 reaches the top and larger ratios go above the box. Worked: yaw 45 and pitch -90
     * give 0.5, a vertex at mid-height. A pitch of 0 makes the float division yield infinity or
     * NaN rather than throw. This graph has no zero line and a fixed label.
     */
    private void drawRatioGraph(double x, double y, double width, double height) {
        TextRenderer fr = AppController.current.getMonitor().setTranslateEnabled(true);
        double padding = 5;
        Color bgColour = new Color(0, 0, 0, 200);
        Color borderColour = new Color(255, 255, 255, 200);
        Color lineColour = new Color(0, 255, 0, 255);

        RenderUtils.drawRectWithBorder(x - padding, y - padding, width + padding + padding, height + padding + padding, 1, borderColour, bgColour);

        fr.drawString(decodeString5(885, 287725696678080L), x + 10, y, Color.WHITE);

        int resolution = 100;

        GL11.glColor4d(lineColour.getRed() / 255D, lineColour.getGreen() / 255D, lineColour.getBlue() / 255D, lineColour.getAlpha() / 255D);
        glLineWidth(1);
        glEnable(GL_LINE_SMOOTH);
        glBegin(GL_LINE_STRIP);

        double xStep = width / resolution;
        double cX = x;

        for (Vehicle sample : samples) {
            GL11.glVertex2d(cX, y + height - Math.abs(MathUtil.wrapDegrees(Vehicle.getHeading(sample).getYaw()) / MathUtil.wrapDegrees(Vehicle.getHeading(sample).getPitch())) * height);
            cX += xStep;
        }

        glEnd();
    }

    /**
     * Starts a fresh Vehicle from the local player's handle on each event, then re-picks the
     * target from scratch. The target is the last entity, in loaded order, that has the configured
     * type, is not the local player, and is closer than 6. It stays null if none qualifies.
     */
    @MethodHint
    public void onPlayersUpdate(WorldLoadEvent event) {
        TextField2 localPlayer = event.getPlayer();
        World world = event.getWorld();

        // Without a player or world there is nothing to sample, so all history is dropped.
        if (localPlayer.isNull() || world.isNull()) {
            clearSamples();
        } else {
            currentSample = new Vehicle(localPlayer.getHandle());

            target = null;

            // Iterates over a copy of the loaded-entity collection, so changes to the world's list
            // during the loop do not affect it.
            for (Object object : new ArrayList<>(world.getLoadedEntities())) {
                Entity2 entity = new Entity2(object);

                if (entity.isType(Settings.TARGET_TYPE) && !entity.equals(localPlayer)) {
                    // The comparison is strict: an entity exactly 6 away is not chosen.
                    if (localPlayer.distanceTo(entity) < 6F) {
                        target = entity;
                    }
                }
            }
        }
    }

    /**
     * Each packet is tested against three independent type checks, so one packet could trigger
     * more than one branch.
     */
    @MethodHint
    public void onPacket(PacketEvent2 event) {
        TextField2 localPlayer = event.getPlayer();
        World world = event.getWorld();

        if (localPlayer.isNull() || world.isNull()) {
            clearSamples();
        } else {
            GlHandleBase packet = event.getPacket();

            // A packet can arrive before onPlayersUpdate has run. In that case the sample is built
            // from GameClient's player rather than the event's player.
            if (currentSample == null) {
                currentSample = new Vehicle(GameClient.getPlayer().getHandle());
            }

            if (packet.isType(Settings.UPDATE_PACKET)) {
                // The anchor is set from the target's position at the time of this packet, before
                // update runs on the packet's data.
                if (target != null) {
                    Vehicle.setAnchor(currentSample, new Vector32(target.getPosX2(), target.getPosY(), target.getPosZ()));
                }

                // Packet data is wrapped in a GlFloatHolder and passed with the event's player.
                currentSample.update(new GlFloatHolder(packet.getData()), event.getPlayer());
            }

            if (packet.isType(Settings.FLAG_PACKET)) {
                // Nothing in this class sets flagged back to false. Only a new sample from
                // onPlayersUpdate or a clear replaces the flagged object.
                Vehicle.setFlagged(currentSample, true);
            }

            if (packet.isType(Settings.ENTITY_PACKET)) {
                GlLayerHolder layerHolder = new GlLayerHolder(packet.getData());

                // Only entity packets whose access equals the default access are considered. Of
                // those, only ones whose entity equals the current target mark the sample active;
                // a null target never matches a resolved entity here.
                if (layerHolder.getAccess().equals(GlAccessHolder.defaultAccess())) {
                    Entity2 thePlayer = layerHolder.getEntity(event.getWorld());
                    
                    if (thePlayer.equals(target)) {
                        Vehicle.setActive(currentSample, true);
                    }
                }
            }
        }
    }

    /**
     * Each tick with a valid sample appends the current sample reference to both lists.
     */
    @MethodHint
    public void onTick(FlushOnFire event) {
        TextField2 localPlayer = event.getPlayer();
        World world = event.getWorld();

        if (localPlayer.isNull() || world.isNull()) {
            clearSamples();
        } else {
            // Without a sample, or with a sample that has no position yet, the tick records
            // nothing and leaves both lists untouched.
            if (currentSample == null) return;
            if (Vehicle.getPosition(currentSample) == null) return;

            // The loop leaves at most 99 entries before the append below, so the list never
            // exceeds 100 entries afterwards.
            while (samples.size() >= 100) {
                samples.remove(0);
            }

            // The pending list is emptied entirely at 100 entries, so this tick's sample becomes
            // its first entry.
            if (pendingSamples.size() >= 100) {
                clearPending();
            }

            pendingSamples.add(currentSample);
            samples.add(currentSample);
        }
    }

    /**
     * Draws the four graphs in a two-by-two grid while keeping the caller's blend and texture
     * state.
     */
    @MethodHint
    public void onRender(RenderEvent3 event) {
        // The early return comes before the player and world are read, so an empty list never
        // triggers a clear. The delta graphs depend on this guard for samples.get(0).
        if (samples.isEmpty()) return;

        TextField2 localPlayer = event.getPlayer();
        World world = event.getWorld();

        if (localPlayer.isNull() || world.isNull()) {
            clearSamples();
        } else {

            RenderUtils.drawFullScreenOverlay();

            glPushMatrix();

            // The prior state is captured so only what this method changes is restored: blend is
            // enabled only if it was off, textures are disabled only if they were on. The restores
            // below run in reverse order.
            boolean wasBlendEnabled = glIsEnabled(GL_BLEND);
            boolean wasTexture2DEnabled = glIsEnabled(GL_TEXTURE_2D);

            if (!wasBlendEnabled) GlState.enableBlend();
            if (wasTexture2DEnabled) GlState.disableTexture2D();

            // Columns sit at x 120 and 340 and rows at y 20 and 130, each plot 200 by 90. With 5
            // padding the boxes span x 115–325 and 335–545, and y 15–115 and 125–225, leaving a
            // 10-pixel gap between neighbours.
            drawYawHistory(120, 20, 200, 90);
            drawYawDelta(340, 20, 200, 90);
            drawPitchHistory(120, 130, 200, 90);
            drawPitchDelta(340, 130, 200, 90);

            if (wasTexture2DEnabled) GlState.enableTexture2D();
            if (!wasBlendEnabled) GlState.disableBlend();

            // Pops the matrix pushed before the state changes, keeping push and pop paired on this
            // path.
            glPopMatrix();

            RenderUtils.drawFullScreenBackdrop();
        }
    }

    /**
     * A disconnect drops both lists and the current sample. The target field is left as it was
     * until the next onPlayersUpdate.
     */
    @MethodHint
    public void onWorldReset(DisconnectEvent event) {
        clearSamples();
    }

    @Override
    public void onEnable() {
        // The enable time is recorded before the history is cleared.
        timestamp = Long.toString(System.currentTimeMillis());

        clearSamples();
    }

    @Override
    public void onDisable() {
        // Clears the pending list first, then everything clearSamples resets.
        clearPending();
        clearSamples();
    }

    /**
     * Resets both lists and the current sample together; target is not touched.
     */
    private void clearSamples() {
        pendingSamples.clear();
        samples.clear();
        currentSample = null;
    }

    /**
     * Public and narrower than clearSamples: only the pending list is emptied, and samples and
     * currentSample stay as they are.
     */
    public void clearPending() {
        pendingSamples.clear();
    }

    /**
     * Decrypted text per lookup index, filled by decodeIndex. A non-null entry means that index
     * needs no further decryption.
     */
    private static final String[] stringTable;
    /**
     * Per lookup index: first an encrypted String, later the Class, Method or Field it names. The
     * resolve methods replace the string in place, so each entry is parsed once.
     */
    private static final Object[] lookupCache = new Object[5];

    static {
        // The table must exist before initLookupCache writes to it.
        stringTable = new String[5];
        initLookupCache();
    }

    /**
     * Slot 1 is preset to int.class with a table entry already present, so decodeIndex returns at
     * once and resolveClass hands back the class without calling Class.forName. The other slots
     * hold strings that are decrypted on first use.
     */
    private static void initLookupCache() {
        Object[] cache = SpeedGraphHud.lookupCache;
        cache[0] = "";
        cache[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Links the call site in CallSiteLinkage slot 0 on first use, with type (int, long) returning
     * String, and then invokes it. A LinkageError during linking is stored in the slot, so every
     * later call rethrows that same error instead of retrying.
     */
    private static String decodeString0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) String shape; CallSiteLinkage.site has
            // already checked that the site's target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass rethrows anything from the target unchanged, including checked exceptions,
            // without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as decodeString0, on slot 2.
     */
    private static String decodeString1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as decodeString0, on slot 3.
     */
    private static String decodeString2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as decodeString0, on slot 4.
     */
    private static String decodeString3(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as decodeString0, on slot 5.
     */
    private static String decodeString4(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as decodeString0, on slot 7.
     */
    private static String decodeString5(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as decodeString0, on slot 8.
     */
    private static String decodeString6(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Resolves the member encoded by the trailing long argument, relinks the call site to it and invokes it.
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The key is the call's last argument, boxed to Long by the collector. createHandle
            // returns a handle that accepts that trailing long and ignores it.
            MethodHandle handle = createHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Retargets the site, so later calls through it go straight to the resolved member.
            // explicitCastArguments adapts the handle's boxing and reference types to the site's
            // declared type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has to return a value, so the resolved handle is spread over
            // the collected array and invoked directly.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Anything thrown by resolution or by the member propagates as is, without a wrapper.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds a MutableCallSite whose first target packs every call argument into an Object[] and
     * passes it, after a pre-bound lookup, site, name and type, to the handle from
     * collectorHandle. That handle has invokerType, the parameter shape of invokeBootstrap, so the
     * first call resolves the member and retargets the site.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // The collector spans the site's full parameter count, so a site of any arity is
            // packed into one array.
            MethodHandle collector = collectorHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return site;
        } catch (Exception e) {
            // The failure message carries the call-site name and type.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Finds a static method of this class with invokerType and memoises it in slot 6. A reflective
     * failure is turned into a LinkageError by failure, so every later call rethrows that same
     * error.
     */
    private static MethodHandle collectorHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(SpeedGraphHud.class, "", invokerType());
                linked = CallSiteLinkage.keep(6, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringSiteType() {
        // The (int, long) String type is both what the decode sites request and what their
        // invokeExact calls rely on.
        MethodType type = MethodType.methodType(String.class, new Class[]{int.class, long.class});
        return type;
    }

    // Decrypts the lookup entry at the index held in the key's top bits, using a key schedule taken from its lower bits.
    private static int decodeIndex(long key) {
        // The index sits in the bits from 46 upward; the cache has five slots, so usable keys
        // carry indexes 0 to 4.
        int index = (int) (key >>> 46);
        // Returns without work if the index is already decrypted or already resolved to a
        // non-string, which makes repeated calls cheap and idempotent.
        if (stringTable[index] != null) {
            return index;
        }
        Object cached = lookupCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int offset;
        // The six bits starting at bit 42 select a shift amount from this fixed table. Every
        // selector from 0 to 62 has its own case, and 63 falls to the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                offset = 35;
                break;
            case 1:
                offset = 38;
                break;
            case 2:
                offset = 42;
                break;
            case 3:
                offset = 51;
                break;
            case 4:
                offset = 45;
                break;
            case 5:
                offset = 4;
                break;
            case 6:
                offset = 54;
                break;
            case 7:
                offset = 10;
                break;
            case 8:
                offset = 46;
                break;
            case 9:
                offset = 49;
                break;
            case 10:
                offset = 25;
                break;
            case 11:
                offset = 28;
                break;
            case 12:
                offset = 33;
                break;
            case 13:
                offset = 1;
                break;
            case 14:
                offset = 8;
                break;
            case 15:
                offset = 14;
                break;
            case 16:
                offset = 16;
                break;
            case 17:
                offset = 31;
                break;
            case 18:
                offset = 22;
                break;
            case 19:
                offset = 47;
                break;
            case 20:
                offset = 0;
                break;
            case 21:
                offset = 26;
                break;
            case 22:
                offset = 24;
                break;
            case 23:
                offset = 59;
                break;
            case 24:
                offset = 18;
                break;
            case 25:
                offset = 34;
                break;
            case 26:
                offset = 3;
                break;
            case 27:
                offset = 40;
                break;
            case 28:
                offset = 5;
                break;
            case 29:
                offset = 43;
                break;
            case 30:
                offset = 62;
                break;
            case 31:
                offset = 52;
                break;
            case 32:
                offset = 21;
                break;
            case 33:
                offset = 19;
                break;
            case 34:
                offset = 39;
                break;
            case 35:
                offset = 53;
                break;
            case 36:
                offset = 27;
                break;
            case 37:
                offset = 11;
                break;
            case 38:
                offset = 44;
                break;
            case 39:
                offset = 32;
                break;
            case 40:
                offset = 23;
                break;
            case 41:
                offset = 29;
                break;
            case 42:
                offset = 56;
                break;
            case 43:
                offset = 48;
                break;
            case 44:
                offset = 15;
                break;
            case 45:
                offset = 12;
                break;
            case 46:
                offset = 61;
                break;
            case 47:
                offset = 7;
                break;
            case 48:
                offset = 37;
                break;
            case 49:
                offset = 57;
                break;
            case 50:
                offset = 41;
                break;
            case 51:
                offset = 36;
                break;
            case 52:
                offset = 50;
                break;
            case 53:
                offset = 60;
                break;
            case 54:
                offset = 13;
                break;
            case 55:
                offset = 9;
                break;
            case 56:
                offset = 6;
                break;
            case 57:
                offset = 2;
                break;
            case 58:
                offset = 63;
                break;
            case 59:
                offset = 20;
                break;
            case 60:
                offset = 55;
                break;
            case 61:
                offset = 58;
                break;
            case 62:
                offset = 17;
                break;
            default:
                offset = 30;
                break;
        }
        int[] keyBytes = new int[6];
        for (int i = 0; i < 6; i++) {
            // Splits the lowest 42 bits into six 7-bit groups, most significant first, and
            // subtracts the shift from each modulo 128. Worked: a group of 5 with a shift of 35
            // gives -30, which wraps to 98.
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            keyBytes[i] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        // XORs each character with the key values in turn, cycling every six characters. A zero
        // key value stops decryption at that position and leaves the remaining characters
        // unchanged.
        for (int i = 0; i < chars.length; i++) {
            int value = keyBytes[i % keyBytes.length];
            if (value == 0) {
                break;
            }
            chars[i] ^= value;
        }
        // Storing the result makes the early return above take effect on later calls for this
        // index.
        stringTable[index] = new String(chars);
        return index;
    }

    // Entry format: owner class key, name, then parameter type keys and the return type key, separated by '\b'.
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        // A non-string entry is already the resolved Method and is returned at the end without
        // parsing.
        Object cached = lookupCache[index];
        if (cached instanceof String) {
            String spec = stringTable[index];
            // Character code 8 is the '\b' separator; the owner class key is written in base 36.
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            // Counts the separators after the name, and each type key is followed by one. Worked:
            // after the name, "A\bB\bR\b" gives three types, so two parameters and a return type.
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int start = nameEnd + 1;
            // returnType takes each parsed class in turn, so after the loop it holds the last one,
            // the return type; the earlier ones are stored as parameters.
            for (int i = 0; i < typeCount; i++) {
                int end = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }
            // First pass: declared methods of the owner, then of each superclass, up to the class
            // named java.lang.Object. Return and parameter types must match by identity.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    // Caching the Method in place of the string makes later calls for this key
                    // skip parsing and searching.
                    lookupCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    // A null superclass ends the first pass after resolving a fixed class key.
                    resolveClass(213627722694140L);
                    break;
                }
            }
            // Second pass: the interfaces of each class in the chain, searched depth-first. A null
            // superclass continues the walk from a fixed class key.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodRecursive(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            lookupCache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(213627722694140L);
                }
            }
            // With no match, the message gives owner, return type, name and parameter list, for
            // example "NoSuchMethodException in A B m(C, D)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    private static MethodType bootstrapType() {
        // The standard invokedynamic bootstrap shape: Lookup, name and MethodType in, CallSite
        // out, matching bootstrapCallSite's parameters.
        MethodType type = MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        return type;
    }

    private static MethodType invokerType() {
        // Matches invokeBootstrap's parameters: the four pre-bound values followed by the
        // collected argument array.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Loads the class by its decrypted name on first use and caches the Class in place of the
     * string. A failure is rethrown as a RuntimeException carrying only the original's text.
     */
    private static Class resolveClass(long key) {
        Class resolved;
        int index = decodeIndex(key);
        Object cached = lookupCache[index];
        if (cached instanceof String) {
            try {
                resolved = Class.forName(stringTable[index]);
                lookupCache[index] = resolved;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        } else {
            resolved = (Class) cached;
        }
        return resolved;
    }

    /**
     * Finds a static method of this class with bootstrapType and memoises it in slot 1. As in
     * collectorHandle, a failed lookup is stored and rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(SpeedGraphHud.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    // The first character of the call site name selects the kind of member handle to create.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // An empty name would fail here, before any lookup.
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle handle;
            // Four characters select field access: getter, setter, static getter and static
            // setter, in the order tested below.
            if (kind == '\u00fc' || kind == 'Y' || kind == 'k' || kind == '\u00e5') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00fc') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 'Y') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 'k') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'P' gives a virtual handle and 'ù' a static one. Any other character gives
                // findSpecial, with the owner itself as the special caller.
                if (kind == 'P') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == '\u00f9') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // The site type ends with the long key, so an ignored long is inserted at that last
            // position to give the handle the site's parameter count.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The failure message names the exception class, the member if one was resolved, and
            // the original text.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(e.getClass().getName()).append(" : ");
            stringBuilder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            stringBuilder.append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    // Entry format: owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = lookupCache[index];
        if (cached instanceof String) {
            String spec = stringTable[index];
            // The owner class key runs up to the first '\b' and is parsed in base 36.
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            nameEnd++;
            // Unlike resolveMethod's entries, the field type key runs to the end of the string
            // with no trailing separator.
            Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            // For each class: its declared fields, then its interfaces recursively, then its
            // superclass. After the class named java.lang.Object has been checked without a match,
            // the search throws.
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    lookupCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field interfaceField = findFieldRecursive(interfaces[i], name, type);
                        if (interfaceField != null) {
                            lookupCache[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // A null superclass continues the search from a fixed class key.
                    current = resolveClass(213627722694140L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Checks only the methods declared by this class, non-public ones included. Name, return type
     * and each parameter type must match exactly by identity; the first match in
     * getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != returnType) continue;
            Class[] ptypes = m.getParameterTypes();
            if (ptypes.length != paramCount) continue;
            boolean match = true;
            int idx = 0;
            while (idx < paramCount) {
                if (ptypes[idx] != paramTypes[idx]) {
                    match = false;
                    break;
                }
                idx++;
            }
            if (!match) continue;
            return m;
        }
        return null;
    }

    /**
     * Casting to the inferred type parameter lets a checked throwable escape without being
     * declared or wrapped. The RuntimeException return type lets callers write "throw
     * rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Depth-first: the interface's own declared methods, then each superinterface in order,
     * returning the first match.
     */
    private static Method findMethodRecursive(Class clazz, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(clazz, name, returnType, paramCount, paramTypes);
        if (m != null) {
            return m;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int idx = 0; idx < interfaces.length; ++idx) {
                Method found = findMethodRecursive(interfaces[idx], name, returnType, paramCount, paramTypes);
                if (found == null) {
                    continue;
                }
                return found;
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findMethodRecursive, over declared fields.
     */
    private static Field findFieldRecursive(Class startClazz, String targetName, Class targetType) {
        Field f = findDeclaredField(startClazz, targetName, targetType);
        if (f != null) {
            return f;
        }
        Class[] interfaces = startClazz.getInterfaces();
        if (interfaces != null) {
            for (int idx = 0; idx < interfaces.length; ++idx) {
                Field found = findFieldRecursive(interfaces[idx], targetName, targetType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first declared field with an equal name and an identical type is returned, or null if
     * none matches.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name)) continue;
            Class fieldType = field.getType();
            if (fieldType != type) continue;
            return field;
        }
        return null;
    }

    /**
     * A one-time result per slot: either a linked value or the LinkageError raised while linking
     * it.
     */
    private static final class CallSiteLinkage {
        /**
         * Nine slots: 0, 2, 3, 4, 5, 7 and 8 hold the decode call sites, 1 the bootstrap handle,
         * and 6 the collector handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first store wins. A thread that loses the race receives the winner's entry, so all
         * threads see one result per slot.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            CallSiteLinkage linked = new CallSiteLinkage(value, error);
            cells.compareAndSet(slot, null, linked);
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on every call, the same instance each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * args[2] is the requested MethodType. A result that is not a CallSite, or whose target
         * type differs, is rejected. Errors propagate unchanged; other throwables become a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle linker, Object... args) {
            try {
                Object callSite = linker.invokeWithArguments(args);

                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a linker with at least two parameters and a Lookup first. Its result is passed
         * through an identity handle for the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle linker, Object... args) {
            try {
                if (linker.type().parameterCount() < 2 || linker.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(linker.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, whose cause is the
         * original's cause or, lacking one, the original.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());

            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }

            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        /**
         * The same unchecked rethrow as rethrow, kept with the linkage helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
