/*
 * Keeps a list of NameTag objects for loaded entities of one tracked kind and draws them as
 * camera-facing text boxes above those entities. onWorldTick builds and prunes the list each tick
 * and can merge tags whose entities lie within 3.0 of each other. onRender sets up blending with
 * depth testing off and hands each tag to renderTag, which lays out, scales and draws the lines in
 * one of two pipelines chosen by Config3.getCachedValue(). The list is emptied when the player or
 * world is unavailable, when certain screens open, and when the grouping setting changes. The
 * static members turn packed long keys into cached strings, classes, fields and methods in the
 * shared REFERENCES and DECODED tables, and each decodeString method links its MutableCallSite
 * lazily through bootstrap and invokeLinked.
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class NameTagRenderer extends Module
{
    /**
     * When true, onWorldTick merges tags whose entities are within 3.0 of each other; changing it
     * clears all tags through the listener set in the constructor.
     */
    private final BooleanSetting groupNearby;
    /**
     * Prefixes the first line of each tag with the whole-number distance from the player; set by
     * this initialiser, which runs before the constructor body, so it exists when addSettings is
     * called.
     */
    private final BooleanSetting showDistance = BooleanSetting.create(this, decodeString(504, 303180834322954L), false, decodeString505(505, 303180834322954L));
    /**
     * Rules tested against an entity's ColorView colour, consulted only while filterEnabled is on
     * and registered as its child setting.
     */
    private final RuleGroup       entityFilter;
    /**
     * Multiplier on the text scale in renderTag, used in both the fixed and the distance-based
     * formula.
     */
    private final DecimalValue     textScale;
    /**
     * One entry per slot index taken from a key's top bits: a String until resolved, then replaced
     * by the resolved Class, Field or Method so later lookups skip the work. Only slots 0 to 4
     * exist.
     */
    private static final Object[] REFERENCES = new Object[5];
    /**
     * Fill colour of the box behind the text, dark grey with alpha 64 of 255, roughly a quarter
     * opaque.
     */
    private final Color           backgroundColor;
    /**
     * Gates the entityFilter check in onWorldTick; when false every tracked entity gets a tag.
     */
    private final BooleanSetting  filterEnabled;
    /**
     * Live tags in creation order; order matters because grouping keeps the later of two equally
     * long nearby tags. Every path that empties the list disposes each tag first.
     */
    private final List<NameTag>   tags;
    /**
     * When true, renderTag grows the text with distance beyond 10 units instead of using a fixed
     * size.
     */
    private final BooleanSetting  scaleByDistance;
    /**
     * Decoded text per slot, filled lazily by decodeSlot; a non-null entry marks the slot as
     * already decoded.
     */
    private static final String[] DECODED = new String[5];
    
    /**
     * First lets every tag update against the loaded entities and drops the expired ones, then
     * walks the entities to create, extend or merge tags. Each grouping change returns from the
     * whole method, so at most one grouping change happens per tick and entities later in the list
     * wait for the next tick.
     */
    @MethodHint
    public void onWorldTick(final FlushOnFire event) {
        // With no player or a loading world, tags cannot be matched to entities, so all of them
        // are disposed and the list emptied.
        if (Settings.getPlayer().isAbsent() || Settings.getWorld().isLoading()) {
            this.tags.forEach(NameTag::dispose);
            this.tags.clear();
            return;
        }
        final List<Object> entities = Settings.getWorld().getLoadedEntities();
        // The explicit iterator lets expired tags be removed while walking the list without a
        // ConcurrentModificationException.
        final Iterator<NameTag> iterator = this.tags.iterator();
        while (iterator.hasNext()) {
            final NameTag tag = iterator.next();
            tag.update(entities);
            if (tag.isExpired()) {
                iterator.remove();
            }
        }
        for (final Object entity : entities) {
            final Entity2 holder = new Entity2(entity);
            // Only entities of the Constants.TRACKED_ENTITY kind get tags; everything else is
            // skipped.
            if (!holder.isOf(Constants.TRACKED_ENTITY)) {
                continue;
            }
            final ColorView entityView = new ColorView(holder);
            // The colour test against the rule group runs only while the filter toggle is on.
            if (this.filterEnabled.getCurrent() && !this.entityFilter.matches(entityView.getColor())) {
                continue;
            }
            // nearest gathers the candidate tag to join; existing is the tag already tracking this
            // entity, and if several track it the last one in the list wins. A tag is never both,
            // since each tag goes down only one branch.
            NameTag nearest = null;
            NameTag existing = null;
            for (final NameTag tag2 : this.tags) {
                if (tag2.isTracking(entity)) {
                    existing = tag2;
                }
                else {
                    // Without grouping no other tag is ever a candidate, so nearest stays null and
                    // the entity keeps or gets its own tag.
                    if (!this.groupNearby.getCurrent()) {
                        continue;
                    }
                    final ColorView view = new ColorView(tag2.getEntity());
                    // The negated test also skips a NaN distance, which fails every comparison.
                    if (!(entityView.distanceTo(view) <= 3.0)) {
                        continue;
                    }
                    // prefer the nearby tag with the most lines
                    if (nearest != null && NameTag.linesOf(tag2).size() < NameTag.linesOf(nearest).size()) {
                        continue;
                    }
                    // Ties reach this line too, because only a strictly smaller line count is
                    // skipped; with candidates of 2, 3 and 3 lines in list order, the second
                    // 3-line tag is kept.
                    nearest = tag2;
                }
            }
            if (nearest != null) {
                // The entity already has its own tag but a neighbour qualifies, so the two tags
                // merge into nearest.
                if (existing != null) {
                    // move every member of the entity's own tag into the nearby tag
                    final Iterator<?> members = NameTag.membersOf(existing).iterator();
                    // Members are removed through the iterator as they move, leaving existing
                    // empty before it is disposed.
                    while (members.hasNext()) {
                        nearest.add(new ColorView(members.next()));
                        members.remove();
                    }
                    // The loop over tags has finished, so removing from the list here is allowed;
                    // the return then ends the tick.
                    existing.dispose();
                    this.tags.remove(existing);
                    return;
                }
                // An entity with no tag of its own joins the nearby tag, refresh is called on it,
                // and the tick ends as in the merge case.
                nearest.add(entityView);
                nearest.refresh();
                return;
            }
            // No qualifying neighbour: an entity that is already tracked keeps its tag, and only
            // an untracked one gets a fresh NameTag seeded with its ColorView.
            if (existing == null) {
                final NameTag tag2 = new NameTag(this, entityView);
                this.tags.add(tag2);
            }
        }
    }
    
    /**
     * Clears all tags when the opened screen has any of the three Constants.RESET_SCREEN settings
     * enabled; with none enabled it returns and leaves the list alone.
     */
    @MethodHint
    public void onGuiOpen(final GuiScreenHost event) {
        final OpenScreen settingsGui = event.getGuiScreen();
        if (!settingsGui.isSettingEnabled(Constants.RESET_SCREEN_PRIMARY) && !settingsGui.isSettingEnabled(Constants.RESET_SCREEN_SECONDARY) && !settingsGui.isSettingEnabled(Constants.RESET_SCREEN_TERTIARY)) {
            return;
        }
        // As on every other clearing path, dispose runs on each tag before the list drops it.
        this.tags.forEach(NameTag::dispose);
        this.tags.clear();
    }
    
    /**
     * Draws every tag once per frame. GL state is set once around the whole loop and restored
     * afterwards, so renderTag relies on lighting and depth testing being off and blending on.
     */
    @MethodHint
    public void onRender(final RenderEvent2 event) {
        if (Settings.getWorld().isLoading()) {
            return;
        }
        // These three camera values are subtracted from the interpolated entity x, y and z below,
        // so each tag is placed relative to them.
        final double doubleX = CameraState.getInterpolatedYaw();
        final double doubleY = CameraState.getLastYaw();
        final double doubleZ = CameraState.getLastPitch();
        final TextField2 player = Settings.getPlayer();
        // Render scale is forced to 1.0 for the tag pass and restored with the same value after
        // the loop.
        Settings.getViewer().setRenderScale(1.0);
        MatrixStack.pushMatrix();
        GlState.disableLighting();
        // With depth writes and depth testing off, tags draw over whatever lies in front of them
        // and never hide one another by depth.
        GlState.setDepthMask(false);
        GlState.disableDepthTest();
        GlState.enableBlend();
        // 770 and 771 are the OpenGL GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA factors, which give
        // ordinary alpha blending for colour; the last two set the alpha factors to one and zero.
        GlState.setBlendFunc(770, 771, 1, 0);
        GlState.disableLighting();
        for (final NameTag tag : this.tags) {
            final Object entity = tag.getEntity();
            // Tags whose entity is gone are skipped for drawing but stay in the list; expiry is
            // decided in onWorldTick.
            if (entity == null) {
                continue;
            }
            final ColorView view = new ColorView(entity);
            // Position is interpolated between the last two ticks with the partial tick; for
            // example prevX 10, x 12 and 0.25 ticks give 10.5 before the camera offset is
            // subtracted.
            final double x = view.getPrevX() + (view.getX() - view.getPrevX()) * event.getTicks() - doubleX;
            final double y = view.getPrevY() + (view.getY() - view.getPrevY()) * event.getTicks() - doubleY;
            final double z = view.getPrevZ() + (view.getZ() - view.getPrevZ()) * event.getTicks() - doubleZ;
            StackHandle stack = null;
            // The matrix stack is fetched only for the newer pipeline; renderTag touches stack
            // only under the same Config3 check, so it gets null otherwise.
            if (Config3.getCachedValue() >= 35) {
                stack = event.getMatrixStack();
            }
            this.renderTag(player, tag, x, y, z, stack);
        }
        // Restore mirrors the setup: lighting, depth test and depth writes back on, blending off,
        // colour reset to white so later drawing is not tinted, then the matrix pop and render
        // scale restore.
        GlState.enableLighting();
        GlState.enableDepthTest();
        GlState.setDepthMask(true);
        GlState.enableLighting();
        GlState.disableBlend();
        GlState.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        MatrixStack.popMatrix();
        Settings.getViewer().restoreRenderScale(1.0);
    }
    /**
     * Formats a tag's lines, picks a scale, turns a transform to face the camera, fills a
     * background box and draws the lines centred with the first line lowest. All GL changes sit
     * between BoxRenderer.pushGlState and popGlState.
     */
    private void renderTag(final TextField2 player, final NameTag tag, final double posX, final double posY, final double posZ, final StackHandle stack) {
        final ColorView entity = new ColorView(tag.getEntity());
        final List<ValueHandle> lines = tag.getLines();
        int maxWidth = 0;
        // linesO holds the final display text so the width pass and the draw pass see the same
        // strings.
        final String[] linesO = new String[lines.size()];
        final TextRenderer3 fontRenderer = Settings.getFontRenderer();
        for (int i = 0; i < lines.size(); ++i) {
            final ValueHandle line = lines.get(i);
            String text = line.getString();
            // Only the first line gets the distance prefix; the distance is cast to int, so 7.9
            // shows as 7.
            if (this.showDistance.getCurrent() && i == 0) {
                text = Config2.separator + decodeString2(516, 303180834322954L) + Config2.separator + decodeString3(517, 303180834322954L) + (int)player.distanceTo(entity) + Config2.separator + decodeString4(518, 303180834322954L) + Config2.separator + decodeString5(519, 303180834322954L) + text;
            }
            // A count suffix is added only when both getSize() and getHash() exceed 1, and the
            // number appended is getHash().
            if (line.getSize() > 1 && line.getHash() > 1) {
                text = text + Config2.separator + decodeString6(520, 303180834322954L) + line.getHash();
            }
            final int calcWidth = fontRenderer.glyphWidth(text) / 2;
            maxWidth = Math.max(calcWidth, maxWidth);
            linesO[i] = text;
        }
        // 16777215 is 0xFFFFFF, white in RGB.
        final int textColor = 16777215;
        final Color cBackground = this.backgroundColor;
        // Fixed scale is 0.03333335 times the textScale setting, so a multiplier of 1.0 makes each
        // font unit about one thirtieth of a world unit.
        float scaleF = (float)(0.03333335 * this.textScale.getValue().doubleValue());
        // Distance scaling divides the distance by 5, clamps it to at least 2, then multiplies by
        // 0.0166667 and textScale. Within 10 units the clamp gives 0.0333, the same as the fixed
        // scale; at 30 units it gives 6 times 0.0166667, or 0.1, three times larger.
        if (this.scaleByDistance.getCurrent()) {
            float realDistance = player.distanceTo(entity);
            realDistance /= 5.0f;
            if (realDistance <= 2.0f) {
                realDistance = 2.0f;
            }
            scaleF = (float)(0.01666666753590107 * (realDistance * this.textScale.getValue().doubleValue()));
        }
        BoxRenderer.pushGlState();
        float camRotY;
        // Yaw and pitch come from CameraController when it is initialised and from
        // Settings.getCamera() otherwise; both reads use the same test, so the two angles always
        // come from one source.
        if (CameraController.isInitialized()) {
            camRotY = CameraController.getRoll();
        }
        else {
            camRotY = Settings.getCamera().getYaw();
        }
        float camRotX;
        if (CameraController.isInitialized()) {
            camRotX = CameraController.getPitch();
        }
        else {
            camRotX = Settings.getCamera().getPitch();
        }
        // Newer pipeline (Config3 value 35 or more). In perspective 0 the tag is lifted 0.75 above
        // its position and turned by minus the yaw about Y, then by minus the pitch about the
        // negative X axis, which equals turning by the pitch about positive X as in the other
        // branch.
        if (Config3.getCachedValue() >= 35) {
            if (Settings.getOptions().getPerspective() == 0) {
                GL11.glTranslated(posX + 0.0, posY + 0.25 + 0.5, posZ);
                GL11.glNormal3f(0.0f, 1.0f, 0.0f);
                GL11.glRotatef(-camRotY, 0.0f, 1.0f, 0.0f);
                GL11.glRotatef(-camRotX, -1.0f, 0.0f, 0.0f);
            }
            else {
                // In other perspectives the translation also adds, per axis, the camera value
                // minus the viewer position's velocity component, before the same 0.75 lift.
                final PositionHolder position = Settings.getViewer().getPosition();
                GL11.glTranslated(posX + (CameraState.getInterpolatedYaw() - position.getVelocity().getX()), posY + (CameraState.getLastYaw() - position.getVelocity().getY()) + 0.25 + 0.5, posZ + (CameraState.getLastPitch() - position.getVelocity().getZ()));
                GL11.glNormal3f(0.0f, 1.0f, 0.0f);
                GL11.glRotatef(-camRotY, 0.0f, 1.0f, 0.0f);
                GL11.glRotatef(camRotX, 1.0f, 0.0f, 0.0f);
            }
        }
        else {
            // Older pipeline: perspective 2 turns by the pitch about the negative X axis, every
            // other perspective about positive X.
            GL11.glTranslated(posX + 0.0, posY + 0.25 + 0.5, posZ);
            GL11.glNormal3f(0.0f, 1.0f, 0.0f);
            if (Settings.getOptions().getPerspective() == 2) {
                GL11.glRotatef(-camRotY, 0.0f, 1.0f, 0.0f);
                GL11.glRotatef(camRotX, -1.0f, 0.0f, 0.0f);
            }
            else {
                GL11.glRotatef(-camRotY, 0.0f, 1.0f, 0.0f);
                GL11.glRotatef(camRotX, 1.0f, 0.0f, 0.0f);
            }
        }
        // Negating x and y mirrors the font's screen axes into world space, so text reads left to
        // right for the viewer and larger font y goes downward, while z keeps its sign.
        GL11.glScalef(-scaleF, -scaleF, scaleF);
        final int nFontHeight = fontRenderer.fontHeight();
        final int halfW = maxWidth;
        // The box spans the half-width plus 2 on each side, and from 2 below the origin up to one
        // less than the total line height; 3 lines with font height 9 give a top of -26.
        GLColor.drawColorRect(-halfW - 2.0, -(nFontHeight * linesO.length - 1), halfW + 2.0, 2.0, cBackground);
        // Texturing is switched on and the current colour reset to white before any glyphs are
        // drawn.
        GlState.enableTexture2D();
        GL11.glColor3f(1.0f, 1.0f, 1.0f);
        // The newer pipeline draws text through the matrix stack, rebuilt here from the camera's
        // item matrix plus the rotation from ItemMatrix.rotation.
        if (Config3.getCachedValue() >= 35) {
            stack.reset();
            stack.push(Settings.getCamera().getItemMatrix());
            stack.push(ItemMatrix.rotation(180.0f, 0.0f, 180.0f, true));
        }
        // Each line is centred on its own width and line j is raised by j font heights, so the
        // first line sits lowest and later lines stack upward inside the box.
        for (int j = 0; j < linesO.length; ++j) {
            final int halfWidth = fontRenderer.glyphWidth(linesO[j]) / 2;
            // yC is the measureText height of the same string less 1, negated; 2 is added when
            // drawing.
            final int yC = -(fontRenderer.measureText(linesO[j]) - 1);
            if (Config3.getCachedValue() >= 35) {
                final StringKey stringKey = StringKey.of(linesO[j]);
                // Each line gets its own vertex holder over the ParticleEmitter buffers, and it is
                // finished right after that line's draw call, before the next line starts.
                final VertexArrayHolder vertexArrayHolder = VertexArrayHolder.create(ParticleEmitter.getInstance().getBuffers());
                fontRenderer.draw(stringKey, -halfWidth, yC + 2 - nFontHeight * j, textColor, false, stack.getTop().getRaw(), vertexArrayHolder, true, 0, 15728880);
                vertexArrayHolder.finish();
            }
            else {
                fontRenderer.draw(linesO[j], -halfWidth, yC + 2 - nFontHeight * j, textColor);
            }
        }
        // Clearing the stack drops the two pushes made above; popGlState then restores the state
        // saved at the start.
        if (Config3.getCachedValue() >= 35) {
            stack.clear();
        }
        BoxRenderer.popGlState();
    }
    
    /**
     * Runs from the static initialiser. Slots 0, 2, 3 and 4 start as String entries that are
     * decoded on first use; slot 1 is stored already resolved to int.class because Class.forName
     * cannot load primitive types, so resolveClass returns it directly.
     */
    private static void initTables() {
        NameTagRenderer.REFERENCES[0] = "";
        NameTagRenderer.REFERENCES[1] = int.class;
        NameTagRenderer.DECODED[1] = "java/lang/Integer";
        NameTagRenderer.REFERENCES[2] = "";
        NameTagRenderer.REFERENCES[3] = "";
        NameTagRenderer.REFERENCES[4] = "";
    }
    /**
     * Depth-first search for a declared field on owner, then on each of its interfaces and their
     * superinterfaces in getInterfaces order; superclasses are not visited, and null means no
     * match.
     */
    private static Field findFieldDeep(final Class<?> owner, final String name, final Class<?> type) {
        final Field argFind = findField(owner, name, type);
        if (argFind != null) {
            return argFind;
        }
        final Class<?>[] argsInterFaces = owner.getInterfaces();
        if (argsInterFaces != null) {
            for (int i = 0; i < argsInterFaces.length; ++i) {
                final Field pValue = findFieldDeep(argsInterFaces[i], name, type);
                if (pValue != null) {
                    return pValue;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the slot held in the top 18 bits of key and, the first time, decodes
     * REFERENCES[slot] into DECODED[slot]; later calls, and slots whose entry is no longer a
     * String, return at once. The decode XORs the text with six 7-bit key parts, each lowered by a
     * per-key base.
     */
    private static int decodeSlot(final long key) {
        final int slot = (int)(key >>> 46);
        if (NameTagRenderer.DECODED[slot] != null) {
            return slot;
        }
        final Object encoded = NameTagRenderer.REFERENCES[slot];
        if (!(encoded instanceof String)) {
            return slot;
        }
        int base;
        // Bits 42 to 47 give a value from 0 to 63 that picks the base through this table; cases
        // cover 0 to 62, so the default handles 63.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                base = 6;
                break;
            }
            case 1: {
                base = 12;
                break;
            }
            case 2: {
                base = 27;
                break;
            }
            case 3: {
                base = 4;
                break;
            }
            case 4: {
                base = 5;
                break;
            }
            case 5: {
                base = 20;
                break;
            }
            case 6: {
                base = 57;
                break;
            }
            case 7: {
                base = 51;
                break;
            }
            case 8: {
                base = 54;
                break;
            }
            case 9: {
                base = 59;
                break;
            }
            case 10: {
                base = 9;
                break;
            }
            case 11: {
                base = 13;
                break;
            }
            case 12: {
                base = 44;
                break;
            }
            case 13: {
                base = 41;
                break;
            }
            case 14: {
                base = 21;
                break;
            }
            case 15: {
                base = 47;
                break;
            }
            case 16: {
                base = 62;
                break;
            }
            case 17: {
                base = 25;
                break;
            }
            case 18: {
                base = 30;
                break;
            }
            case 19: {
                base = 2;
                break;
            }
            case 20: {
                base = 22;
                break;
            }
            case 21: {
                base = 39;
                break;
            }
            case 22: {
                base = 14;
                break;
            }
            case 23: {
                base = 35;
                break;
            }
            case 24: {
                base = 52;
                break;
            }
            case 25: {
                base = 36;
                break;
            }
            case 26: {
                base = 18;
                break;
            }
            case 27: {
                base = 56;
                break;
            }
            case 28: {
                base = 58;
                break;
            }
            case 29: {
                base = 42;
                break;
            }
            case 30: {
                base = 11;
                break;
            }
            case 31: {
                base = 10;
                break;
            }
            case 32: {
                base = 46;
                break;
            }
            case 33: {
                base = 17;
                break;
            }
            case 34: {
                base = 29;
                break;
            }
            case 35: {
                base = 61;
                break;
            }
            case 36: {
                base = 53;
                break;
            }
            case 37: {
                base = 26;
                break;
            }
            case 38: {
                base = 50;
                break;
            }
            case 39: {
                base = 7;
                break;
            }
            case 40: {
                base = 24;
                break;
            }
            case 41: {
                base = 45;
                break;
            }
            case 42: {
                base = 37;
                break;
            }
            case 43: {
                base = 43;
                break;
            }
            case 44: {
                base = 60;
                break;
            }
            case 45: {
                base = 32;
                break;
            }
            case 46: {
                base = 48;
                break;
            }
            case 47: {
                base = 33;
                break;
            }
            case 48: {
                base = 15;
                break;
            }
            case 49: {
                base = 63;
                break;
            }
            case 50: {
                base = 49;
                break;
            }
            case 51: {
                base = 34;
                break;
            }
            case 52: {
                base = 23;
                break;
            }
            case 53: {
                base = 16;
                break;
            }
            case 54: {
                base = 40;
                break;
            }
            case 55: {
                base = 1;
                break;
            }
            case 56: {
                base = 31;
                break;
            }
            case 57: {
                base = 19;
                break;
            }
            case 58: {
                base = 0;
                break;
            }
            case 59: {
                base = 3;
                break;
            }
            case 60: {
                base = 38;
                break;
            }
            case 61: {
                base = 55;
                break;
            }
            case 62: {
                base = 28;
                break;
            }
            default: {
                base = 8;
                break;
            }
        }
        final int shift = base;
        // six 7-bit key parts packed into the low bits of the key
        final int[] keyParts = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Part i comes from bits 7*(5-i) upward, so part 0 uses bits 35 to 41 and part 5 bits
            // 0 to 6; subtracting the base wraps into 0 to 127, so a raw 3 with base 10 gives -7
            // and then 121.
            int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            if (part < 0) {
                part += 128;
            }
            keyParts[i] = part;
        }
        final char[] chars = ((String)encoded).toCharArray();
        // Characters are XORed with the parts in rotation, index j modulo 6; a zero part stops the
        // loop, leaving that character and all later ones unchanged.
        for (int j = 0; j < chars.length; ++j) {
            final int mask = keyParts[j % keyParts.length];
            if (mask == 0) {
                break;
            }
            chars[j] ^= (char)mask;
        }
        // Stored so the decode runs once per slot.
        NameTagRenderer.DECODED[slot] = new String(chars);
        return slot;
    }
    
    /**
     * Turns a key into a Field and caches it in REFERENCES[slot], replacing the String so later
     * calls return at the first check. The decoded text holds an owner key, the field name and a
     * type key, separated by the char with code 8; both keys are base-36 numbers passed to
     * resolveClass.
     */
    private static Field resolveField(final long key) {
        final int slot = decodeSlot(key);
        final Object loaded = NameTagRenderer.REFERENCES[slot];
        if (!(loaded instanceof String)) {
            return (Field)loaded;
        }
        final String spec = NameTagRenderer.DECODED[slot];
        int separator = spec.indexOf(8);
        // A spec of "2s", code 8, "count", code 8, "3f" gives owner key 2*36+28 = 100, name
        // "count" and type key 3*36+15 = 123.
        final Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
        final int nameStart = separator + 1;
        separator = spec.indexOf(8, nameStart);
        final String name = spec.substring(nameStart, separator);
        final int typeStart = separator + 1;
        final Class<?> type = resolveClass(Long.parseLong(spec.substring(typeStart), 36));
        // Per class the search checks its own declared fields, then its interfaces depth-first,
        // then moves to the superclass; the walk stops once java.lang.Object has been checked.
        Class<?> searched = owner;
        while (true) {
            final Field found = findField(searched, name, type);
            if (found != null) {
                NameTagRenderer.REFERENCES[slot] = found;
                return found;
            }
            final Class<?>[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field inherited = findFieldDeep(interfaces[i], name, type);
                    if (inherited != null) {
                        NameTagRenderer.REFERENCES[slot] = inherited;
                        return inherited;
                    }
                }
            }
            if (searched.getName().equals("java.lang.Object")) {
                break;
            }
            // A class with no superclass, such as an interface, continues the walk from the class
            // resolveClass returns for this fixed key.
            if ((searched = searched.getSuperclass()) == null) {
                searched = resolveClass(241421954847876L);
            }
        }
        // No match anywhere: the message names the owner, the type and the field name.
        final StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(message.toString());
    }
    
    /**
     * Returns the text for (slot, key) through a call site linked once and kept in cell 0;
     * decodeString505 and decodeString2 to decodeString16 repeat this with their own cells. A
     * linking failure is stored as well, so every later call rethrows the same LinkageError
     * instead of retrying.
     */
    private static String decodeString(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(0);
        if (shape == null) {
            try {
                // The site comes from invoking the bootstrap-shaped handle with a fresh lookup, an
                // empty name and the (int, long) to String type; keep stores it only if the cell
                // is still empty.
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(0, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            // invokeExact needs the call's static types to match the site type exactly, hence the
            // int and long arguments and the String cast.
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            // Any throwable, checked ones included, leaves unchanged through pass.
            throw CallSiteLinkage.pass(pass);
        }
    }
    /**
     * Looks up, once, a static method of this class with bootstrapType's signature, the shape of
     * bootstrap; reflective failures become LinkageErrors through failure and are stored in cell 1
     * like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(1);
        if (shape == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(NameTagRenderer.class, "", bootstrapType());
                shape = CallSiteLinkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException t) {
                shape = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(t));
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)shape.get();
    }
    
    /**
     * (Lookup, String, MethodType) returning CallSite, matching the three trail values
     * CallSiteLinkage.site passes on.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, ptypes);
    }
    
    /**
     * Type of every decode site: (int, long) returning String.
     */
    private static MethodType decodeType() {
        final Class<?>[] ptypes = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, ptypes);
    }
    /**
     * Same as decodeString but kept in cell 2; used by the showDistance initialiser.
     */
    private static String decodeString505(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(2);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(2, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    /**
     * Like bootstrapHandle, but for a static method with invokeType's signature, the shape of
     * invokeLinked, cached in cell 3.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(3);
        if (shape == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(NameTagRenderer.class, "", invokeType());
                shape = CallSiteLinkage.keep(3, handle, null);
            }
            catch (ReflectiveOperationException t) {
                shape = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(t));
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle)shape.get();
    }
    
    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object; bootstrap binds
     * the first four and collects the call's own arguments into the array.
     */
    private static MethodType invokeType() {
        final Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, ptypes);
    }
    /**
     * Cell 4; renderTag uses this and decodeString3 to decodeString6 for the text around the
     * distance and the count.
     */
    private static String decodeString2(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(4);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(4, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    /**
     * Cell 5, otherwise the same as decodeString.
     */
    private static String decodeString3(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(5);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(5, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    /**
     * Cell 6, otherwise the same as decodeString.
     */
    private static String decodeString4(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(6);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(6, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    /**
     * Cell 7, otherwise the same as decodeString.
     */
    private static String decodeString5(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(7);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(7, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    /**
     * Cell 8, otherwise the same as decodeString.
     */
    private static String decodeString6(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(8);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(8, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    /**
     * Cell 9; this and decodeString8 to decodeString16 supply the texts passed to the
     * constructor's settings.
     */
    private static String decodeString7(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(9);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(9, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString8(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(10);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(10, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString9(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(11);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(11, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString10(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(12);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(12, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString11(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(13);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(13, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString12(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(14);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(14, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString13(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(15);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(15, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString14(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(16);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(16, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString15(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(17);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(17, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    private static String decodeString16(final int slot, final long key) {
        CallSiteLinkage shape = CallSiteLinkage.cells.get(18);
        if (shape == null) {
            try {
                final Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                shape = CallSiteLinkage.keep(18, site, null);
            }
            catch (LinkageError error) {
                shape = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            final CallSite site = (CallSite)shape.get();
            return (String)site.getTarget().invokeExact(slot, key);
        }
        catch (Throwable pass) {
            throw CallSiteLinkage.pass(pass);
        }
    }
    /**
     * Returns the first declared method of owner, in getDeclaredMethods order and never an
     * inherited one, whose name, return type and parameter types all match by class identity, so a
     * subtype or boxed type never matches; null if none does.
     */
    private static Method findMethod(final Class<?> owner, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameterTypes) {
        for (final Method mMethod : owner.getDeclaredMethods()) {
            if (!mMethod.getName().equals(name)) {
                continue;
            }
            if (mMethod.getReturnType() != returnType) {
                continue;
            }
            final Class<?>[] pTypes = mMethod.getParameterTypes();
            if (pTypes.length != parameterCount) {
                continue;
            }
            boolean argsMatch = true;
            // parameterTypes must hold at least parameterCount entries; only the first
            // parameterCount are compared.
            for (int argsMatchLoop = 0; argsMatchLoop < parameterCount; ++argsMatchLoop) {
                if (pTypes[argsMatchLoop] != parameterTypes[argsMatchLoop]) {
                    argsMatch = false;
                    break;
                }
            }
            if (argsMatch) {
                return mMethod;
            }
        }
        return null;
    }
    /**
     * Turns a key into a Method and caches it in REFERENCES[slot] like resolveField. The spec is
     * an owner key and a name, then each type key followed by a code-8 char, with the last type
     * being the return type.
     */
    private static Method resolveMethod(final long key) {
        final int slot = decodeSlot(key);
        final Object loaded = NameTagRenderer.REFERENCES[slot];
        if (!(loaded instanceof String)) {
            return (Method)loaded;
        }
        final String spec = NameTagRenderer.DECODED[slot];
        int separator = spec.indexOf(8);
        final Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
        final int nameStart = separator + 1;
        separator = spec.indexOf(8, nameStart);
        final String name = spec.substring(nameStart, separator);
        // Counts type segments by hopping separators: "o", 8, "n", 8, "A", 8, "B", 8 gives
        // typeCount 2, so one parameter A and return type B, while a spec with only "R" and a code
        // 8 after the name gives typeCount 1 and no parameters.
        int typeCount = -1;
        int cursor = separator;
        do {
            ++typeCount;
            ++cursor;
        } while ((cursor = spec.indexOf(8, cursor)) > -1);
        // the last listed type is the return type
        final int parameterCount = typeCount - 1;
        final Class<?>[] parameterTypes = new Class[parameterCount];
        Class<?> returnType = null;
        int typeStart = separator + 1;
        for (int i = 0; i < typeCount; ++i) {
            separator = spec.indexOf(8, typeStart);
            // returnType is overwritten on each pass, so after the loop it holds the last type;
            // earlier ones also fill parameterTypes.
            returnType = resolveClass(Long.parseLong(spec.substring(typeStart, separator), 36));
            if (i < parameterCount) {
                parameterTypes[i] = returnType;
            }
            typeStart = separator + 1;
        }
        // First pass: declared methods only, climbing superclasses until java.lang.Object has been
        // checked or a class has no superclass.
        Class<?> searched = owner;
        while (true) {
            final Method found = findMethod(searched, name, returnType, parameterCount, parameterTypes);
            if (found != null) {
                NameTagRenderer.REFERENCES[slot] = found;
                return found;
            }
            if (searched.getName().equals("java.lang.Object")) {
                break;
            }
            if ((searched = searched.getSuperclass()) == null) {
                // The returned class is discarded; the call only makes that slot resolve and cache
                // before the search moves on.
                resolveClass(241421954847876L);
                break;
            }
        }
        // Second pass: for owner and then each superclass, search its interfaces depth-first; a
        // class without a superclass continues from the class resolved for the fixed key.
        Class<?> searchedInterfaces = owner;
        while (true) {
            final Class<?>[] interfaces = searchedInterfaces.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Method inherited = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (inherited != null) {
                        NameTagRenderer.REFERENCES[slot] = inherited;
                        return inherited;
                    }
                }
            }
            if (searchedInterfaces.getName().equals("java.lang.Object")) {
                break;
            }
            if ((searchedInterfaces = searchedInterfaces.getSuperclass()) == null) {
                searchedInterfaces = resolveClass(241421954847876L);
            }
        }
        // The message lists the owner, return type, name and comma-separated parameter types.
        final StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < parameterCount; ++i) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
                message.append(", ");
            }
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }
    /**
     * Target installed by bootstrap, so it runs on the first call through a site. It resolves the
     * real member from the last argument, relinks the site to that handle cast to the site type so
     * later calls skip this method, then completes the current call by spreading all arguments,
     * key included, into the new handle.
     */
    private static Object invokeLinked(final MethodHandles.Lookup loginator, final MutableCallSite thunk, final String name, final MethodType shape, final Object[] args) {
        try {
            // The last argument must be a boxed long key; the cast unboxes it and throws
            // ClassCastException for any other type.
            final Object callOut = args[args.length - 1];
            final MethodHandle handle = resolveHandle(loginator, thunk, name, shape, (long)callOut);
            thunk.setTarget(MethodHandles.explicitCastArguments(handle, shape));
            // The resolved handle still takes the trailing long and ignores it, so args.length
            // must equal its arity.
            final MethodHandle spread = handle.asSpreader(Object[].class, args.length);
            return spread.invoke(args);
        }
        catch (Throwable pass) {
            throw rethrow(pass);
        }
    }
    /**
     * Resolves a key's slot to a Class: a String entry is loaded with Class.forName on the decoded
     * name and cached over the String, while any other entry is returned as the cached Class. Load
     * failures become RuntimeExceptions carrying only the original exception's text.
     */
    private static Class<?> resolveClass(final long key) {
        Class<?> result = null;
        final int slot = decodeSlot(key);
        final Object loaded = NameTagRenderer.REFERENCES[slot];
        try {
            if (loaded instanceof String) {
                result = Class.forName(NameTagRenderer.DECODED[slot]);
                NameTagRenderer.REFERENCES[slot] = result;
                return result;
            }
        }
        catch (Exception cnfe) {
            throw new RuntimeException(cnfe.toString());
        }
        return (Class<?>)loaded;
    }
    
    /**
     * Throws its argument without checking: T is inferred as an unchecked type at the call site,
     * so checked throwables pass without a throws clause. It never returns; callers write throw
     * rethrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T)throwable;
    }
    /**
     * First declared field of owner with this exact name and a type equal by class identity;
     * inherited fields are not seen, and null means no match.
     */
    private static Field findField(final Class<?> owner, final String name, final Class<?> type) {
        for (final Field mField : owner.getDeclaredFields()) {
            if (!mField.getName().equals(name)) {
                continue;
            }
            if (mField.getType() != type) {
                continue;
            }
            return mField;
        }
        return null;
    }
    /**
     * Links a new MutableCallSite of the requested type whose first target is the
     * invokeLinked-shaped handle with lookup, site, name and type bound in front. asCollector
     * packs the call's arguments into one Object[], and explicitCastArguments fits the handle to
     * the site's exact type.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup loginator, final String name, final MethodType shape) {
        final MutableCallSite thunk = new MutableCallSite(shape);
        try {
            MethodHandle handle = invokeHandle();
            handle = handle.asCollector(Object[].class, shape.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, new Object[] { loginator, thunk, name, shape });
            final MethodHandle cast = MethodHandles.explicitCastArguments(handle, shape);
            thunk.setTarget(cast);
            return thunk;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + shape.toString(), e);
        }
    }
    /**
     * Maps the first character of name to a lookup kind. Field kinds: '$' instance getter, 'K'
     * instance setter, the char U+00DB static getter, 'I' static setter. Method kinds: 'q'
     * virtual, the char U+00CD static, and any other char a special call with the owner as caller.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup loginator, final MutableCallSite thunk, final String name, final MethodType shape, final long key) {
        final char kind = name.charAt(0);
        Field fieldRef = null;
        Method methodRef = null;
        try {
            MethodHandle target;
            if (kind == '$' || kind == 'K' || kind == '\u00db' || kind == 'I') {
                fieldRef = resolveField(key);
                final Class<?> owner = fieldRef.getDeclaringClass();
                final String memberName = fieldRef.getName();
                final Class<?> fieldType = fieldRef.getType();
                if (kind == '$') {
                    target = loginator.findGetter(owner, memberName, fieldType);
                }
                else if (kind == 'K') {
                    target = loginator.findSetter(owner, memberName, fieldType);
                }
                else if (kind == '\u00db') {
                    target = loginator.findStaticGetter(owner, memberName, fieldType);
                }
                else {
                    target = loginator.findStaticSetter(owner, memberName, fieldType);
                }
            }
            else {
                methodRef = resolveMethod(key);
                final Class<?> owner = methodRef.getDeclaringClass();
                final String memberName = methodRef.getName();
                // The method type is rebuilt from the resolved Method so the lookup uses its exact
                // declared signature.
                final MethodType methodType = MethodType.methodType(methodRef.getReturnType(), methodRef.getParameterTypes());
                if (kind == 'q') {
                    target = loginator.findVirtual(owner, memberName, methodType);
                }
                else if (kind == '\u00cd') {
                    target = loginator.findStatic(owner, memberName, methodType);
                }
                else {
                    target = loginator.findSpecial(owner, memberName, methodType, owner);
                }
            }
            // A long parameter is inserted at the last position of the site type and ignored, so
            // the handle fits a site whose final argument is the key.
            return MethodHandles.dropArguments(target, shape.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception e) {
            // Any failure is rethrown with the exception class, the member if one was resolved,
            // and the exception's text.
            final StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append((fieldRef != null) ? fieldRef.toString() : ((methodRef != null) ? methodRef.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }
    /**
     * Method counterpart of findFieldDeep: owner first, then its interfaces depth-first.
     */
    private static Method findMethodDeep(final Class<?> owner, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameterTypes) {
        final Method argFind = findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (argFind != null) {
            return argFind;
        }
        final Class<?>[] argsInterFaces = owner.getInterfaces();
        if (argsInterFaces != null) {
            for (int i = 0; i < argsInterFaces.length; ++i) {
                final Method pValue = findMethodDeep(argsInterFaces[i], name, returnType, parameterCount, parameterTypes);
                if (pValue != null) {
                    return pValue;
                }
            }
        }
        return null;
    }
    
    /**
     * Registers the module in the render category, creates the settings with grouping off,
     * distance scaling on and the filter off, starts with an empty tag list and adds the settings
     * in this order.
     */
    public NameTagRenderer() {
        super(Strings.get(502), 48779, ModuleCategory.RENDER, Strings.get(503));
        this.groupNearby = BooleanSetting.create(this, decodeString7(506, 303180834322954L), false, decodeString8(507, 303180834322954L));
        this.scaleByDistance = BooleanSetting.create(this, decodeString9(508, 303180834322954L), true, decodeString10(509, 303180834322954L));
        this.filterEnabled = BooleanSetting.create(this, decodeString11(510, 303180834322954L), false, decodeString12(511, 303180834322954L));
        // The filter starts with no rules and RuleGroup.GREEN.
        this.entityFilter = RuleGroup.createWithRules(this, decodeString13(512, 303180834322954L), decodeString14(513, 303180834322954L), RuleGroup.GREEN, Collections.emptyList());
        this.textScale = DecimalValue.create(this, decodeString15(514, 303180834322954L), decodeString16(515, 303180834322954L), "", 0.1, 1.0, 1.5, 0.1);
        this.backgroundColor = new Color(20, 20, 20, 64);
        this.tags = new ArrayList<NameTag>();
        // Toggling grouping makes the current merges or splits stale, so all tags are disposed and
        // later ticks rebuild them.
        this.groupNearby.setListener(setting -> {
            this.tags.forEach(NameTag::dispose);
            this.tags.clear();
            return;
        });
        // entityFilter becomes a child of filterEnabled.
        this.filterEnabled.addChildren(new ConfigItem[] { this.entityFilter });
        this.addSettings(this.showDistance, this.groupNearby, this.scaleByDistance, this.textScale, this.filterEnabled, this.entityFilter);
    }
    
    static {
        // Static initialisers run in textual order, so REFERENCES and DECODED already exist when
        // initTables fills them.
        initTables();
    }
    /**
     * One stored outcome of a lazy linking step, either a value or the LinkageError that occurred;
     * cells holds one per linking point, each written at most once.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet only fills an empty cell, so when two threads race the first stored result
         * wins and both callers return it.
         */
        static CallSiteLinkage keep(final int position, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(position, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(position);
        }
        
        /**
         * A stored error is thrown on every call, so a failed link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap handle with the trail, then checks that the result is a CallSite
         * whose target type equals trail[2], the requested type. Errors pass through unchanged;
         * anything else is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... trail) {
            try {
                final Object value = bootstrap.invokeWithArguments(trail);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(trail[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable risk) {
                throw new BootstrapMethodError(risk);
            }
        }
        
        /**
         * Checks that the bootstrap takes at least two parameters starting with a Lookup, calls it
         * with the trail, and passes the result through an identity handle for the class in
         * trail[2], which converts the value to that type and fails on a mismatch.
         */
        static Object constant(final MethodHandle bootstrap, final Object... trail) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle value = MethodHandles.identity((Class<?>)trail[2]);
                final Object ref = bootstrap.invokeWithArguments(trail);
                return value.invoke(ref);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable risk) {
                throw new BootstrapMethodError(risk);
            }
        }
        
        /**
         * Converts a reflective exception to a LinkageError. A cause that already is one is
         * returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts and anything else to
         * IncompatibleClassChangeError, with the cause set to the original cause or the exception
         * itself.
         */
        static LinkageError failure(final ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError)source.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                result = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(source.getMessage());
            }
            result.initCause((source.getCause() == null) ? source : source.getCause());
            return result;
        }
        
        /**
         * Same unchecked-throw idiom as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T)error;
        }
        
        static {
            // Cells 0, 2 and 4 to 18 serve the decode sites, 1 the bootstrap handle and 3 the
            // invoke handle.
            cells = new AtomicReferenceArray<CallSiteLinkage>(19);
        }
    }
}
