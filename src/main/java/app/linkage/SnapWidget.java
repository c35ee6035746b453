/*
 * A draggable overlay widget tied to a module entity: it draws a background box, shows two small
 * handle shapes with dashed guide lines while selected, and aligns itself to the edges of other
 * visible widgets and to a strip at the screen's horizontal centre. Its visibility lives in a
 * boolean setting inserted at the front of the entity's settings. A second, reflective layer turns
 * long keys into classes, fields and methods through two five-slot caches. It wraps the results in
 * method handles installed into mutable call sites, and stores bootstrap handles and call sites in
 * a compare-and-set array. The constructor's four label strings come from that layer.
 */
package app.linkage;

import app.Bounds;
import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class SnapWidget<T extends Descriptor2> extends Sprite {
    private Box buffer;

    private double anchorY;
    private double anchorX;

    private double offsetY;
    private double offsetX;
    public T entity;

    private TooltipLayout<OutlinedShape> handles;
    private OutlinedShape topHandle;
    private OutlinedShape bottomHandle;
    public final int anchorSize = 17;

    private final BooleanSetting decorator;
    private static String[] names;
    private boolean active = false;

    public SnapWidget(Class<T> c) {
        super(c.getName());
        // The handle labels come from linkSite0 and linkSite1. On first use each builds and caches
        // a call site, then invokes that site's target with the int and long given here.
        topHandle = new OutlinedShape(linkSite0(8530, 285148034837269L), Palette.accent);
        bottomHandle = new OutlinedShape(linkSite1(8531, 285148034837269L), 0.7, Palette.accent);
        // -1 is the "unset" marker for all four anchor and offset fields. onLayout resets them to
        // it, and updateSnapping and snapTo test for it before recording a pointer position. A
        // real offset of exactly -1 cannot be told apart from unset.
        anchorX = -1;
        anchorY = -1;
        offsetX = -1;
        offsetY = -1;
        buffer = new Box(0,0);
        // The entity is fetched by class from the module manager with an unchecked cast. The code
        // below calls entity.getSettings() directly, so a lookup that returns no module fails
        // there.
        entity = (T) AppController.current.getModuleManager().getModule(c);
        setColor(Palette.primary);
        setX(30);
        setY(10);
        setEnabled(true);
        setVisible(false);
        setColor(Palette.secondary);
        getTooltip().setEnabled(false);
        getTooltip().setText(linkSite2(8532, 285148034837269L));
        // floor(255 * 0.3) = floor(76.5) = 76. This alpha is shared by both handle colours set
        // below.
        int alpha = (int) Math.floor(255 * 0.3);
        // The setting defaults to true. Inserting it at index 0 places it first among the entity's
        // settings, and canDraw, isDisplayed, setDisplayed and setTracking all go through it.
        decorator = BooleanSetting.create(this.entity, linkSite3(8533, 285148034837269L), true);
        entity.getSettings().add(0, decorator);
        topHandle.setColor(new Color(Palette.accent.getRed(), Palette.accent.getGreen(), Palette.accent.getBlue(), alpha));
        bottomHandle.setColor(new Color(Palette.primary.getRed(), Palette.primary.getGreen(), Palette.primary.getBlue(), alpha));
        this.topHandle.setClickListener(new SessionStopper(this));
        this.bottomHandle.setClickListener(new FrameDrawer(this));
        // The layout wraps only bottomHandle and is registered on the shared overlay. Both handles
        // are still added as children of this widget below.
        handles = new TooltipLayout<>(bottomHandle);
        ModuleManager2.overlay.add(handles);
        addChildren(new Component2[]{topHandle, bottomHandle});
    }

    @Override
    public double getPreferredHeight() {
        return 50;
    }

    @Override
    public double getPreferredWidth() {
        return 30;
    }

    /**
     * Height never drops below 26 and never below the width. For example, width 30 gives 30 and
     * width 10 gives 26.
     */
    public double getMinHeight() {
        return Math.max(26, getWidth());
    }

    /**
     * Runs the background draw and then clears the selection flag, so a selection made in
     * onMouseEvent lasts only until the next tick.
     */
    @Override
    public void onTick() {
        if (canDraw()){
            // Throughout this class getHeight() is used as the horizontal extent and getWidth() as
            // the vertical one, as in the Bounds built in onMouseEvent. The buffer is sized at
            // twice each.
            buffer.setSize((int)getHeight() * 2,(int)getWidth() * 2);
            buffer.render((int)getX(), (int)getY(), 6f, 4f);
            RenderUtils.drawFilledRectFloat(getX(),getY(),getHeight(),getWidth(),getBorderColor());
        }
        if (isDragging()) {
            setDragging(false);
        }
        updateVisibility2();
        // The abstract hook runs at the end of both onTick and onLayout, so subclasses get a call
        // on every tick and every layout pass.
        onActivate();
    }

    public void updateVisibility2() {
    }

    /**
     * Starts from the base bounds, widens them by 20 and replaces the height with getMinHeight().
     * A base width of 30 becomes 50. findSnaps measures this widget's edges against these bounds.
     */
    @Override
    public Bounds getBounds() {
        Bounds bounds = super.getBounds();
        bounds.setWidth(bounds.getWidth() + 20);
        bounds.setHeight(getMinHeight());
        return bounds;
    }

    /**
     * Returns false when the display setting is off or when the width is not positive. A NaN width
     * also fails, because !(NaN > 0) is true.
     */
    public boolean canDraw() {
        if (!decorator.getValue()) {
            return false;
        }
        if (!(getWidth() > 0)) {
            return false;
        }
        return true;
    }

    /**
     * The base handling runs first. Mouse handling then sees every event, including ones it
     * ignores outside edit mode.
     */
    @Override
    public void onEvent(CallSiteLinker event) {
        super.onEvent(event);
        onMouseEvent(event);
    }

    @Override
    public void onLayout() {
        // The anchors and offsets are cleared whenever no drag is in progress or flag 160 is set.
        // Each new drag then measures its pointer offset afresh in updateSnapping.
        if (!dragging2 || ReflectionBootstrap.isFlagSet(160)) {
            anchorX = -1;
            anchorY = -1;
            offsetX = -1;
            offsetY = -1;
        }
        if (canDraw()){
            buffer.setSize((int)getHeight() * 2,(int)getWidth() * 2);
            buffer.render((int)getX(), (int)getY(), 6f, 4f);
            RenderUtils.drawFilledRectFloat(getX(),getY(),getHeight(),getWidth(),getBorderColor());
        }
        // While selected, the handles and guides are placed every layout pass. The handle layout
        // is updated and rendered only when the widget itself is visible.
        if (isDragging()) {
            drawGuides();
            if (isVisible()) {
                handles.update();
                handles.render();
            }
        }
        else {
            // When not selected, both handles and their layout are hidden. Any expanded FormField
            // inside the layout is also hidden, so it does not stay open after deselection.
            topHandle.setVisible((false));
            bottomHandle.setVisible((false));
            if (handles.isVisible()) {
                handles.setVisible((false));
            }

            for (final Component2 component : handles.getChildren()) {
                if (component instanceof FormField) {
                    if (((FormField) component).isExpanded()) {
                        component.setVisible((false));
                    }
                }
            }
        }
        onActivate();
    }

    /**
     * Primary colour at alpha 102, which is 40 percent of 255, is then passed through dimColor.
     * Outside edit mode with the manager disabled, this becomes 102 * 0.4 = 40.8, stored as 40.
     */
    public Color getBorderColor() {
        return dimColor(new Color(Palette.primary.getRed(), Palette.primary.getGreen(), Palette.primary.getBlue(), 102));
    }

    /**
     * Outside edit mode every event is ignored. The first left click selects this widget.
     * deselectOthers also clears this widget's own flag, so active is set back to true right
     * after. A later left click while selected starts a drag only when the pointer falls inside
     * the widget, but it disables the widget either way.
     */
    @Override
    public void onMouseEvent(CallSiteLinker event) {
        if (!isEditing()) return;
        if (!active && event.getButton().equals(MouseButton.LEFT_CLICK)) {
            deselectOthers();
            active = true;
        } else {
            // Starts a drag when the left click lands inside the widget
            if (event.getButton().equals(MouseButton.LEFT_CLICK)) {
                // The pair read from GLColor.getScreenSize() is treated as the pointer position,
                // here and in the snapping code. Its first value is x and its second is y.
                lastPoint2 = GLColor.getScreenSize();
                Bounds bounds = new Bounds(getX(), getY(), getHeight(), getWidth());
                if (bounds.contains(lastPoint2.first, lastPoint2.second)) {
                    dragging2 = true;
                }
                setEnabled(false);
            }
        }
    }

    public static boolean isEditing() {
        return ModuleManager2.active;
    }
    /**
     * Both 13 by 13 handles sit 2 px right of the widget's horizontal extent. The bottom one
     * starts 2 px below the top one, at y + 15. The guides are drawn as 1 px segments every 2 px,
     * giving dashed lines that frame the widget and the handle column.
     */
    public void drawGuides() {
        topHandle.setVisible((true));
        topHandle.setX(getX() + getHeight() + 2);
        topHandle.setY(getY() - 0.25);
        topHandle.setHeight(13);
        topHandle.setWidth(13);
        bottomHandle.setVisible((true));
        bottomHandle.setX(getX() + getHeight() + 2);
        bottomHandle.setY(getY() + topHandle.getWidth() + 2);
        bottomHandle.setHeight(13);
        bottomHandle.setWidth(13);
        // The horizontal dashes run from x - 2 to x + extent + 17, which covers the handle column.
        // They sit 3.5 px above the top and 3.5 px below the minimum height.
        for (double i = getX() - 2; i < getX() + getHeight() + 4 + topHandle.getHeight(); i += 2.0) {
            RenderUtils.drawHorizontalLine(i, getY() - 3.5, 1, 1F, Palette.guide);
            RenderUtils.drawHorizontalLine(i, getY() + getMinHeight() + 3.5, 1, 1F, Palette.guide);
        }
        for (double i = getY() - 2; i < getY() + getMinHeight() + 4; i += 2.0) {
            RenderUtils.drawVerticalLine(getX() - 2, i, 1, 1F, Palette.guide);
            // The right vertical guide sits at x + extent + 2 + 13 + 2, just past the handles.
            RenderUtils.drawVerticalLine(getX() + getHeight() + 2 + topHandle.getHeight() + 2, i, 1, 1F, Palette.guide);
        }
    }

    public Color getHighlightColor() {
        return dimColor(Color.WHITE);
    }

    /**
     * Every SnapWidget on the manager's list is cleared, this one included. The caller sets its
     * own flag again afterwards.
     */
    public void deselectOthers() {
        for (final DragNode draggable : ModuleManager2.instance.getElements()) {
            if (draggable instanceof SnapWidget) {
                ((SnapWidget) draggable).setDragging(false);
            }
        }
    }

    public Color dimColor(Color color) {
        return withAlpha(color, 40);
    }

    /**
     * i is a percentage, and the alpha is scaled only when not editing and the manager is
     * disabled. For example, alpha 255 with i = 40 becomes 255 * 0.4 = 102. The compound
     * assignment truncates the float result to an int.
     */
    public Color withAlpha(Color color, int i) {
        int alpha = color.getAlpha();
        if (!isEditing() && !ModuleManager2.instance.enabled) {
            alpha *= i / 100f;
        }
        return ColorUtil.withAlpha(color, alpha);
    }

    /**
     * Returns full opacity in edit mode or while the manager is enabled, and 0.4 otherwise. This
     * is the same 40 percent factor that dimColor applies to colours.
     */
    public float getOpacity() {
        if (isEditing()) {
            return 1.0F;
        }
        if (ModuleManager2.instance.enabled) {
            return 1.0F;
        }
        return 0.4F;
    }

    /**
     * This flag is the same one onMouseEvent, deselectOthers, markDragging and onTick write.
     * isDragging reports it and does not track pointer movement.
     */
    public void setDragging(boolean active) {
        this.active = active;
    }

    public boolean isDragging() {
        return active;
    }

    /**
     * Both accessors go through the setting inserted in the constructor, so the value is the one
     * canDraw checks.
     */
    public void setDisplayed(boolean visible) {
        decorator.setValue(visible);
    }

    public boolean isDisplayed() {
        return decorator.getValue();
    }

    /**
     * Tracking off locks the display setting, and tracking on unlocks it.
     */
    public void setTracking(boolean z){
        decorator.setLocked(!z);
    }

    @Override
    public boolean isPersistable(){
        return false;
    }

    /**
     * getEntity, getSettings and getTarget5 all return the same entity reference.
     */
    public T getEntity() {
        return entity;
    }

    public abstract void onActivate();

    public T getSettings() {
        return entity;
    }

    public T getTarget5() {
        return entity;
    }

    @Override
    public TooltipLayout<OutlinedShape> getHandleGroup() {
        return handles;
    }

    /**
     * Snap candidates are built from pairs of edges: one edge of the given bounds and one of this
     * widget's own bounds from getBounds(), within 2 px of each other. For the x edges, the
     * connecting span runs vertically between the two boxes. When the other box's top is below
     * this one's, the span goes from this bottom to that top, otherwise from that bottom to this
     * top. Only candidates with a getDeltaY below 60 are kept, and the smallest wins. The y edges
     * work the same way on the other axis. Either result may be null.
     */
    private Snap[] findSnaps(Bounds bounds){
        double stepX = 2d;
        double stepY = 2d;
        double screenSnap = 60d;
        Snap closestX = null;
        Snap closestY = null;
        for (Edge xEdge: Edge.xEdges()){
            for (Edge outerX: Edge.xEdges()){
                if (Math.abs(xEdge.getPosition(bounds) - outerX.getPosition(getBounds())) <= stepX){
                    double yStart = Edge.TOP.getPosition(bounds) - Edge.TOP.getPosition(getBounds()) > 0 ? Edge.BOTTOM.getPosition(getBounds()) : Edge.BOTTOM.getPosition(bounds);
                    double yEnd = Edge.TOP.getPosition(bounds) - Edge.TOP.getPosition(getBounds()) > 0 ? Edge.TOP.getPosition(bounds) : Edge.TOP.getPosition(getBounds());
                    Snap snap = new Snap(xEdge.getPosition(bounds), yStart, outerX.getPosition(getBounds()), yEnd, xEdge, outerX, xEdge.getPosition(bounds));
                    if (snap.getDeltaY() < screenSnap){
                        if (closestX == null || snap.getDeltaY() < closestX.getDeltaY()){
                            closestX = snap;
                        }
                    }
                }
            }
        }
        for (Edge yEdge: Edge.yEdges()){
            for (Edge outerY: Edge.yEdges()){
                if (Math.abs(yEdge.getPosition(bounds) - outerY.getPosition(getBounds())) <= stepY){
                    double xStart = Edge.LEFT.getPosition(bounds) - Edge.LEFT.getPosition(getBounds()) > 0 ? Edge.RIGHT.getPosition(getBounds()) : Edge.RIGHT.getPosition(bounds);
                    double xEnd = Edge.LEFT.getPosition(bounds) - Edge.LEFT.getPosition(getBounds()) > 0 ? Edge.LEFT.getPosition(bounds) : Edge.LEFT.getPosition(getBounds());
                    Snap snap = new Snap(xStart, yEdge.getPosition(bounds), xEnd, outerY.getPosition(getBounds()), yEdge, outerY, yEdge.getPosition(bounds));
                    if (snap.getDeltaX() < screenSnap){
                        if (closestY == null || snap.getDeltaX() < closestY.getDeltaX()){
                            closestY = snap;
                        }
                    }
                }
            }
        }
        return new Snap[]{closestX,closestY};
    }

    // Snaps against every other visible widget and a strip at the horizontal centre of the screen
    private void updateSnapping() {
        // Nothing snaps unless the widget is selected. The first call after a reset records the
        // pointer's offset from the widget origin. For example, a pointer at 150 with the widget
        // at 140 gives offsetX = 10.
        if (!active) {
            return;
        }
        if (offsetX == -1 || offsetY == -1) {
            offsetX = GLColor.getScreenSize().first - getX();
            offsetY = GLColor.getScreenSize().second - getY();
        }
        for (DragNode node : ModuleManager2.instance.getElements()) {
            if (node instanceof SnapWidget && node.isVisible()) {
                if (node.equals(this)) {
                    continue;
                }
                Bounds other = node.getBounds();
                // Each other visible widget's bounds are grown by 2 px on every side before being
                // snapped against.
                snapTo(new Bounds(other.getX() - 2.0, other.getY() - 2.0, other.getWidth() + 4.0, other.getHeight() + 4.0));
            }
        }
        Resolution resolution = ScreenInfo.getScaledResolution();
        // The last target is a 20 px wide strip, full screen height, starting at the horizontal
        // centre of the scaled resolution.
        snapTo(new Bounds(resolution.getWidth() / 2.0, 0.0, 20.0, resolution.getHeight()));
    }

    /**
     * An axis locks when its snap's delta is at most 2 px. The position moves by that delta, and
     * the pointer coordinate is saved as an anchor if none is set. Once the pointer moves more
     * than 5 px from the anchor, the axis unlocks, the position follows by that distance and the
     * anchor clears. For example, anchor 100 with pointer 106 gives delta 6, so x shifts by 6.
     */
    private void snapTo(Bounds bounds){
        Snap[] snaps = findSnaps(bounds);
        Snap xSnap = snaps[0];
        Snap ySnap = snaps[1];
        if (xSnap != null || ySnap != null){
            IntPair mouseScaled = GLColor.getScreenSize();
            double maxOffset = 2d;
            boolean lockedX = false;
            boolean lockedY = false;
            double newX = getX();
            double newY = getY();
            if (xSnap != null && xSnap.getDeltaX() <= maxOffset){
                newX -= xSnap.getDeltaX();
                lockedX = true;
                if (anchorX == -1){
                    anchorX = mouseScaled.first;
                }
            }
            if (ySnap != null && ySnap.getDeltaY() <= maxOffset){
                newY -= ySnap.getDeltaY();
                lockedY = true;
                if (anchorY == -1){
                    anchorY = mouseScaled.second;
                }
            }
            if (lockedX || lockedY){
                if (anchorX != -1){
                    float delta = (float) (mouseScaled.first - anchorX);
                    if (Math.abs(delta) > 5){
                        lockedX = false;
                        newX += delta;
                        anchorX = -1;
                    }
                }
                if (anchorY != -1){
                    float delta = (float) (mouseScaled.second - anchorY);
                    if (Math.abs(delta) > 5){
                        lockedY = false;
                        newY += delta;
                        anchorY = -1;
                    }
                }
            }
            setPosition(newX,newY);
            // On an unlocked axis the widget follows the pointer minus the recorded offset. For
            // example, pointer 150 with offset 10 gives 140. If the widget sits within 3 px of the
            // left edge (4 px of the top), the offset is measured again instead.
            if (!lockedX){
                double trackedX = getX() + offsetX;
                if (trackedX != mouseScaled.first){
                    if (getX() < 3){
                        offsetX = GLColor.getScreenSize().first - getX();
                    } else {
                        newX = Math.abs(mouseScaled.first - offsetX);
                    }
                }
            }
            if (!lockedY){
                double trackedY = getY() + offsetY;
                if (trackedY != mouseScaled.second){
                    if (getY() < 4){
                        offsetY = GLColor.getScreenSize().second - getY();
                    } else {
                        newY = Math.abs(mouseScaled.second - offsetY);
                    }
                }
            }
            if (!lockedX || !lockedY){
                setPosition(newX,newY);
            }
        }
        // Each found snap is drawn as a green line from the Edge-keyed coordinates. The continue
        // statements inside the switch skip to the next snap, so a snap with a delta under 0.5 on
        // the checked axis draws nothing.
        for (Snap snap: snaps){
            if (snap != null){
                double startX = snap.getCoordinates().get(Edge.LEFT);
                double startY = snap.getCoordinates().get(Edge.TOP);
                double endX = snap.getCoordinates().get(Edge.RIGHT);
                double endY = snap.getCoordinates().get(Edge.BOTTOM);
                // LEFT, RIGHT and MIDDLE_HORIZONTAL snaps pass through both checks because of the
                // fall-through. TOP, BOTTOM and MIDDLE_VERTICAL snaps pass only the second.
                switch (snap.getEdge()) {
                    case RIGHT:
                    case LEFT:
                    case MIDDLE_HORIZONTAL: {
                        if (Math.abs(snap.getDeltaY()) < 0.5) continue;
                        startX = endX;
                        // falls through to the vertical check
                    }
                    case TOP:
                    case BOTTOM:
                    case MIDDLE_VERTICAL: {
                        if (Math.abs(snap.getDeltaX()) < 0.5) continue;
                        startY = endY;
                    }
                }
                RenderUtils.drawLine(startX,startY,endX,endY,1.5F,Color.GREEN);
            }
        }
    }

    /**
     * The static array is shared by all instances. The static initializer sets it to a one-element
     * array when it is unset.
     */
    public static String[] getNames() {
        return names;
    }

    public static void setNames(String[] names) {
        SnapWidget.names = names;
    }
    /**
     * These package-level helpers give outside code access to the handle layout and the selection
     * flag. markDragging returns the value it stores.
     */
    static TooltipLayout handlesOf(SnapWidget widget) {
        return widget.handles;
    }
    static boolean markDragging(SnapWidget widget, boolean dragging) {
        widget.active = dragging;
        return dragging;
    }
    /**
     * Each slot of resolveCache holds either raw text still to be resolved or the resolved Class,
     * Field or Method. nameCache holds the transformed text for the same slot. A slot index
     * outside 0 to 4 fails with an array bounds error.
     */
    private static final Object[] resolveCache = new Object[5];
    private static final String[] nameCache = new String[5];
    // Decodes the cached entry selected by the key in place and returns its index
    private static int decodeString(long key) {
        // The slot comes from the key's bits 46 and up. Bits 42 to 47, masked to six bits, then
        // pick a shift from the table below, where selector 63 takes the default.
        int index = (int)(key >>> 46);
        // Work is skipped when the slot's text was already produced or when the slot is already
        // resolved to a non-string object. Each slot is transformed at most once.
        if (nameCache[index] != null) {
            return index;
        }
        Object cached = resolveCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int shift = 0;
        switch ((int)(key >>> 42 & 63L)) {
            case 0: {
                shift = 27;
                break;
            }
            case 1: {
                shift = 46;
                break;
            }
            case 2: {
                shift = 43;
                break;
            }
            case 3: {
                shift = 12;
                break;
            }
            case 4: {
                shift = 34;
                break;
            }
            case 5: {
                shift = 5;
                break;
            }
            case 6: {
                shift = 58;
                break;
            }
            case 7: {
                shift = 42;
                break;
            }
            case 8: {
                shift = 52;
                break;
            }
            case 9: {
                shift = 20;
                break;
            }
            case 10: {
                shift = 25;
                break;
            }
            case 11: {
                shift = 9;
                break;
            }
            case 12: {
                shift = 54;
                break;
            }
            case 13: {
                shift = 26;
                break;
            }
            case 14: {
                shift = 62;
                break;
            }
            case 15: {
                shift = 41;
                break;
            }
            case 16: {
                shift = 10;
                break;
            }
            case 17: {
                shift = 29;
                break;
            }
            case 18: {
                shift = 47;
                break;
            }
            case 19: {
                shift = 57;
                break;
            }
            case 20: {
                shift = 17;
                break;
            }
            case 21: {
                shift = 19;
                break;
            }
            case 22: {
                shift = 0;
                break;
            }
            case 23: {
                shift = 15;
                break;
            }
            case 24: {
                shift = 36;
                break;
            }
            case 25: {
                shift = 32;
                break;
            }
            case 26: {
                shift = 60;
                break;
            }
            case 27: {
                shift = 37;
                break;
            }
            case 28: {
                shift = 40;
                break;
            }
            case 29: {
                shift = 61;
                break;
            }
            case 30: {
                shift = 16;
                break;
            }
            case 31: {
                shift = 28;
                break;
            }
            case 32: {
                shift = 6;
                break;
            }
            case 33: {
                shift = 30;
                break;
            }
            case 34: {
                shift = 56;
                break;
            }
            case 35: {
                shift = 44;
                break;
            }
            case 36: {
                shift = 1;
                break;
            }
            case 37: {
                shift = 39;
                break;
            }
            case 38: {
                shift = 4;
                break;
            }
            case 39: {
                shift = 45;
                break;
            }
            case 40: {
                shift = 59;
                break;
            }
            case 41: {
                shift = 33;
                break;
            }
            case 42: {
                shift = 31;
                break;
            }
            case 43: {
                shift = 24;
                break;
            }
            case 44: {
                shift = 14;
                break;
            }
            case 45: {
                shift = 3;
                break;
            }
            case 46: {
                shift = 50;
                break;
            }
            case 47: {
                shift = 22;
                break;
            }
            case 48: {
                shift = 2;
                break;
            }
            case 49: {
                shift = 48;
                break;
            }
            case 50: {
                shift = 38;
                break;
            }
            case 51: {
                shift = 63;
                break;
            }
            case 52: {
                shift = 13;
                break;
            }
            case 53: {
                shift = 49;
                break;
            }
            case 54: {
                shift = 18;
                break;
            }
            case 55: {
                shift = 55;
                break;
            }
            case 56: {
                shift = 35;
                break;
            }
            case 57: {
                shift = 11;
                break;
            }
            case 58: {
                shift = 7;
                break;
            }
            case 59: {
                shift = 8;
                break;
            }
            case 60: {
                shift = 51;
                break;
            }
            case 61: {
                shift = 53;
                break;
            }
            case 62: {
                shift = 21;
                break;
            }
            default: {
                shift = 23;
            }
        }
        int[] mask = new int[6];
        // The low 42 bits hold six 7-bit fields, read from the most significant one down. Each has
        // the shift subtracted and is wrapped into 0 to 127 by adding 128 when negative. For
        // example, a field of 3 with a shift of 5 gives -2, which becomes 126.
        for (int i = 0; i < 6; ++i) {
            int bitOffset = 7 * (5 - i);
            int value = (int)(((1L << 7) - 1L & key >>> bitOffset) - shift);
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String)cached).toCharArray();
        // Characters are XORed with the six values in rotation. The first zero value stops the
        // loop and leaves the remaining characters unchanged.
        for (int i = 0; i < chars.length; ++i) {
            int bits = mask[i % mask.length];
            if (bits == 0) break;
            chars[i] = (char)(chars[i] ^ bits);
        }
        nameCache[index] = new String(chars);
        return index;
    }
    /**
     * The first character of the name string selects the member kind. 'I', 'ø', 'q' and 'Î' give
     * an instance getter, instance setter, static getter and static setter for a field. 's' gives
     * a virtual method, 'y' a static method, and any other character a special-invoke method with
     * the owner as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long key) {
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind != 'I' && kind != '\u00f8' && kind != 'q' && kind != '\u00ce') {
                method = SnapWidget.resolveMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 's') {
                    methodHandle = lookup.findVirtual(owner, name, signature);
                } else if (kind == 'y') {
                    methodHandle = lookup.findStatic(owner, name, signature);
                } else {
                    methodHandle = lookup.findSpecial(owner, name, signature, owner);
                }
            } else {
                field = SnapWidget.resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'I') {
                    methodHandle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == '\u00f8') {
                    methodHandle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 'q') {
                    methodHandle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // The handle gets a dropped long at the last parameter position, so it accepts the
            // call site's trailing key argument and ignores it.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception e) {
            // Any lookup failure is rethrown unchecked. The message names the field or method that
            // was being resolved, or " null " if neither was reached.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }
    /**
     * The slot's text holds three parts separated by char 8: a base-36 class key for the owner,
     * the field name, and a base-36 class key for the type. The search tries declared fields, then
     * interfaces recursively, then each superclass in turn. Reaching java.lang.Object without a
     * match throws, and a found field replaces the text in the cache.
     */
    private static Field resolveField(long key) {
        int index = SnapWidget.decodeString(key);
        Object cached = resolveCache[index];
        if (cached instanceof String) {
            String entry = nameCache[index];
            int start = entry.indexOf(8);
            Class<?> owner = SnapWidget.resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int end = entry.indexOf(8, start);
            String fieldName = entry.substring(start, end);
            end++;
            Class<?> fieldType = SnapWidget.resolveClass(Long.parseLong(entry.substring(end), 36));
            Class<?> current = owner;
            while (true) {
                Field field = SnapWidget.findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    resolveCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = SnapWidget.findFieldIn(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            resolveCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(stringBuffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    // When the superclass chain ends without reaching Object, the search continues
                    // from the class resolved through this fixed key.
                    current = SnapWidget.resolveClass(259321803011869L);
                }
            }
        }
        return (Field)cached;
    }
    /**
     * The site starts with a handle of the bootstrapType0 shape. The lookup, the site itself, the
     * name and the type are bound in front, and all call arguments are collected into one Object
     * array. explicitCastArguments makes its type match the site exactly, which
     * MutableCallSite.setTarget requires.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = MethodHandles.insertArguments(SnapWidget.bootstrapHandle0().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType);
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            mutableCallSite.setTarget(methodHandle);
            return mutableCallSite;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), e);
        }
    }
    /**
     * After the owner key and the method name, the text holds base-36 type keys separated by char
     * 8. typeCount counts separators from the name's end onward. Each key is read up to the next
     * separator, the last one read becomes the return type, and the first typeCount - 1 fill the
     * parameter array.
     */
    private static Method resolveMethod(long key) {
        int index = SnapWidget.decodeString(key);
        Object cached = resolveCache[index];
        if (cached instanceof String) {
            String entry = nameCache[index];
            int start = entry.indexOf(8);
            Class<?> owner = SnapWidget.resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int nameEnd = entry.indexOf(8, start);
            String methodName = entry.substring(start, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            } while ((position = entry.indexOf(8, position)) > -1);
            int parameterCount = typeCount - 1;
            Class<?>[] parameterTypes = new Class[parameterCount];
            Class<?> returnType = null;
            int cursor = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                int separator = entry.indexOf(8, cursor);
                returnType = SnapWidget.resolveClass(Long.parseLong(entry.substring(cursor, separator), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                cursor = separator + 1;
            }
            // The first pass checks methods declared on the owner and each superclass up to
            // Object. The second pass walks the same chain again, this time searching every
            // interface recursively. A match is cached in place of the text.
            Class<?> current = owner;
            while (true) {
                Method method = SnapWidget.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolveCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    SnapWidget.resolveClass(259321803011869L);
                    break;
                }
            }
            current = owner;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = SnapWidget.findMethodIn(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolveCache[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) == null) {
                    current = SnapWidget.resolveClass(259321803011869L);
                }
            }
            // With no match in either pass, the exception text spells out the owner, return type,
            // name and parameter list searched for.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                stringBuffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)cached;
    }
    /**
     * The transformed text is loaded with Class.forName and the Class replaces the text in the
     * cache. Any loading failure becomes a RuntimeException that carries only the original
     * message.
     */
    private static Class resolveClass(long key) {
        int index = SnapWidget.decodeString(key);
        Object cached = resolveCache[index];
        Class<?> clazz;
        try {
            if (cached instanceof String) {
                clazz = Class.forName(nameCache[index]);
                resolveCache[index] = clazz;
                return clazz;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class<?>)cached;
        return clazz;
    }
    /**
     * Slot 1 is pre-resolved to the primitive int type with its text already filled, so lookups of
     * slot 1 return int.class without loading anything.
     */
    private static void initTables() {
        resolveCache[0] = "";
        resolveCache[1] = Integer.TYPE;
        nameCache[1] = "java/lang/Integer";
        resolveCache[2] = "";
        resolveCache[3] = "";
        resolveCache[4] = "";
    }
    static {
        SnapWidget.initTables();
        byte namesMissing = (byte)(SnapWidget.getNames() == null ? 1 : 0);
        if (namesMissing != 0) {
            SnapWidget.setNames(new String[1]);
        }
    }
    /**
     * A Linkage holds either a resolved value or the LinkageError raised while resolving it. Six
     * cells hold these: 0 and 2 for the bootstrap handles, and 1, 3, 4 and 5 for the label call
     * sites.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps only the first holder stored in a cell. A thread that loses the race
         * reads back the winner's holder, so all callers share one result.
         */
        static Linkage keep(final int n, final Object object, final LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(object, error));
            return cells.get(n);
        }
        /**
         * A stored error is thrown on every call, so a failed resolution fails the same way each
         * time instead of being retried.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }
        /**
         * The handle is run with the given arguments. The result must be a CallSite whose target
         * type equals array[2], the MethodType that was passed. Errors pass through unchanged and
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object ... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * The handle must take at least two parameters, the first being a Lookup. Its result is
         * passed through an identity handle of the class in array[2], which checks and casts the
         * value to that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Reflective failures are mapped to the matching LinkageError subtype, with
         * IncompatibleClassChangeError as the fallback. An existing LinkageError cause is returned
         * as is, and otherwise the cause chain is kept.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }
        /**
         * The unchecked cast lets a checked throwable propagate without being declared. The
         * RuntimeException return type lets callers write throw pass(t), though no value ever
         * comes back.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T)t;
    }
    /**
     * Only methods declared directly on cls are checked. The name, return type, parameter count
     * and each parameter type must match exactly by identity, with no widening or subtype
     * matching.
     */
    private static Method findDeclaredMethod(final Class<?> cls, final String s, final Class<?> cls2, final int n, final Class<?>[] array) {
        for (final Method method : cls.getDeclaredMethods()) {
            if (!method.getName().equals(s)) continue;
            if (method.getReturnType() != cls2) continue;
            final Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == n) {
                int i = 0;
                while (true) {
                    if (i >= n) return method;
                    if (parameterTypes[i] != array[i]) break;
                    i++;
                }
            }
        }
        return null;
    }
    /**
     * Builds (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same
     * parameter list as invokeBootstrap.
     */
    private static MethodType bootstrapType0() {
        final Class<?>[] array = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, array);
    }
    /**
     * The handle is looked up once and kept in cell 0. A lookup failure is stored there too and
     * rethrown by get() on every later call.
     */
    private static MethodHandle bootstrapHandle0() {
        Linkage keep = Linkage.cells.get(0);
        if (keep == null) {
            try {
                keep = Linkage.keep(0, MethodHandles.lookup().findStatic(SnapWidget.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage.keep(0, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                keep = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle)keep.get();
    }
    /**
     * The long key is taken from the last call argument and used to resolve the member handle. The
     * handle then becomes the site's target, so later calls go straight to it. The current call is
     * completed by spreading the arguments into it.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle resolved = resolveHandle(lookup, mutableCallSite, s, methodType, (long)array[array.length - 1]);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolved, methodType));
            return resolved.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    /**
     * Builds the standard (Lookup, String, MethodType) returning CallSite shape that Linkage.site
     * checks its result against.
     */
    private static MethodType bootstrapType1() {
        final Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, array);
    }
    private static MethodHandle bootstrapHandle1() {
        Linkage keep = Linkage.cells.get(2);
        if (keep == null) {
            try {
                keep = Linkage.keep(2, MethodHandles.lookup().findStatic(SnapWidget.class, "", bootstrapType1()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                keep = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)keep.get();
    }
    /**
     * Builds the (int, long) returning String type. Each label site is verified against it in
     * Linkage.site, which invokeExact requires.
     */
    private static MethodType linkType() {
        final Class<?>[] array = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, array);
    }
    /**
     * The call site is built through bootstrapHandle1 on first use and kept in cell 1. Every call
     * then invokes its target with the int and long. linkSite1, linkSite2 and linkSite3 do the
     * same with cells 3, 4 and 5.
     */
    private static String linkSite0(final int i, final long l) {
        Linkage keep = Linkage.cells.get(1);
        if (keep == null) {
            try {
                keep = Linkage.keep(1, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkType()), null);
            }
            catch (LinkageError error) {
                keep = Linkage.keep(1, null, error);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static String linkSite1(final int i, final long l) {
        Linkage keep = Linkage.cells.get(3);
        if (keep == null) {
            try {
                keep = Linkage.keep(3, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkType()), null);
            }
            catch (LinkageError error) {
                keep = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static String linkSite2(final int i, final long l) {
        Linkage keep = Linkage.cells.get(4);
        if (keep == null) {
            try {
                keep = Linkage.keep(4, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkType()), null);
            }
            catch (LinkageError error) {
                keep = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    private static String linkSite3(final int i, final long l) {
        Linkage keep = Linkage.cells.get(5);
        if (keep == null) {
            try {
                keep = Linkage.keep(5, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", linkType()), null);
            }
            catch (LinkageError error) {
                keep = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)keep.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    /**
     * Only fields declared directly on cls are checked. The name must match and the type must be
     * the identical Class object.
     */
    private static Field findDeclaredField(final Class<?> cls, final String s, final Class<?> cls2) {
        for (final Field field : cls.getDeclaredFields()) {
            if (!field.getName().equals(s)) continue;
            if (field.getType() != cls2) continue;
            return field;
        }
        return null;
    }
    /**
     * The search is depth-first: cls itself first, then each of its interfaces and their
     * super-interfaces in declaration order. The first match is returned.
     */
    private static Method findMethodIn(final Class<?> cls, final String s, final Class<?> cls2, final int n, final Class<?>[] array) {
        Method method;
        if ((method = findDeclaredMethod(cls, s, cls2, n, array)) != null) {
            return method;
        }
        final Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((method = findMethodIn(interfaces[i], s, cls2, n, array)) != null) {
                    return method;
                }
            }
        }
        return null;
    }
    /**
     * Fields are searched depth-first in the same order as findMethodIn: the class itself, then
     * its interfaces recursively.
     */
    private static Field findFieldIn(final Class<?> cls, final String s, final Class<?> cls2) {
        Field field;
        if ((field = findDeclaredField(cls, s, cls2)) != null) {
            return field;
        }
        final Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((field = findFieldIn(interfaces[i], s, cls2)) != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
