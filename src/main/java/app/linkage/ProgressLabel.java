/*
 * Draws a labelled on/off toggle row that can be bound to a BooleanSetting, with word-wrapped
 * label text, a knob that slides with the ticker spring, and colour animations for the track. The
 * constructor binds the model, attaches a status badge, and registers a hook so that later model
 * changes resume or pause the animations; it then brings the displayed state in line with the
 * model. paint picks one of two layouts from isEnabled3: a track-and-knob toggle, or right-aligned
 * text chosen by isActive. Some strings and one void call go through lazily linked call sites.
 * Their bootstrap resolves a field or method from descriptor text that lookupString decodes, and
 * caches the result as a Class, Field or Method in resolvedCache.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ProgressLabel extends ShadowPainter implements Switchable<ProgressLabel> {

    /**
     * Width passed for the knob rectangle drawn in paint.
     */
    private final float baseWidth = 4f;
    private final float labelPadding = 1f;
    /**
     * Starts at 6 so that ticker's upper bound is 5; paint later sets it to 5 for the track
     * geometry, which leaves ticker's range unchanged.
     */
    private float markerWidth = 6f;
    private final float barHeight = 6f;

    /**
     * Read through isEnabled3. It chooses the paint layout, and when true it makes refreshIfNeeded
     * do nothing. It is separate from the inherited isEnabled.
     */
    private boolean enabled4;

    /**
     * When true, and the fill animation has progress, paint brightens the track colour.
     */
    private boolean highlighted2;

    /**
     * Track colour used while fillBar has no progress. onUpdate advances it every frame, and
     * onTick advances it only while the row is disabled.
     */
    private final Gradient emptyBar = new Gradient(0.15, Palette.TRACK, Palette.HIGHLIGHT);

    /**
     * Stays null unless the model has a handler when attachBadge runs.
     */
    private StatusBar badge;

    /**
     * May be null. Every model-dependent method checks for null first, except attachBadge, which
     * callers must reach only with a model.
     */
    private final BooleanSetting model;

    /**
     * Its progress decides whether paint uses the fill colour or the empty-track colour.
     */
    private final ColorTransition fillBar = new ColorTransition(0.15, Palette.HIGHLIGHT);
    /**
     * The knob offset runs from 0 to markerWidth - 1, which is 5 here because markerWidth is
     * declared and set before this field. isActive and isAnimating compare its value against these
     * bounds.
     */
    private final Spring ticker = new Spring(0.15, 0, markerWidth - 1f);

    protected String label;
    protected double fontSize;

    protected Color textColor = Palette.TEXT;

    /**
     * Decoded text for each slot, filled in by lookupString. It is parallel to resolvedCache and
     * has the same length of 7, so a key whose top bits select a slot of 7 or more has no entry.
     */
    private static final String[] strings;
    /**
     * Each slot holds either a String that has not yet been resolved, or the Class, Field or
     * Method produced from it. A String entry means "decode and resolve on first use".
     */
    private static final Object[] resolvedCache = new Object[7];

    static {
        // This must be assigned before initStrings runs, because initStrings writes into
        // strings[1] and strings[2].
        strings = new String[7];
        initStrings();
    }

    public ProgressLabel(String label) {
        this(label, 0.9);
    }

    public ProgressLabel(BooleanSetting model) {
        // With a null model the label is null and no binding happens. The default font size is
        // 0.9, as in the label-only constructor.
        this(model != null ? model.getLabel() : null, 0.9, model);
    }

    public ProgressLabel(String label, double fontSize, BooleanSetting model) {
        // The component starts at zero size; its real size comes from layout.
        super(0.0, 0.0);
        this.label = label;
        this.fontSize = fontSize;
        this.model = model;
        if (model != null) {
            // The model is bound before attachBadge, and attachBadge needs a non-null model. That
            // is why both calls sit inside the null check.
            bindModel(model);
            attachBadge();
            // Each later model change resumes or pauses both animations to match the model's
            // current value.
            model.addHook(value -> syncTicker());
        }
        addListener(new ProgressListener(this));
        // Aligns the toggle state with the model once, before syncTicker chooses whether the
        // animations run.
        syncState();
        syncTicker();
    }

    public ProgressLabel(String label, double fontSize) {
        this(label, fontSize, null);
    }

    @Override
    public double getPreferredHeight() {
        // A single wrapped line gives 15. Each extra line adds getStringWidth(label) at fontSize;
        // for example, 3 lines with that value at 9 give 15 + 2*9 = 33. wrapText always returns at
        // least one line, so the product is never negative.
        return 15 + (wrapText().size() - 1) * getTextRenderer(fontSize).getStringWidth(getLabel());
    }

    @Override
    public double getPreferredWidth() {
        // A fixed width that does not depend on the label; wrapText wraps against getWidth, not
        // against this value.
        return 110f;
    }

    @Override
    public boolean isEnabled3() {
        return enabled4;
    }

    @Override
    public ProgressLabel setEnabled3(boolean enabled4) {
        this.enabled4 = enabled4;
        return this;
    }

    @Override
    public void onLayout() {
        // Each layout pass can bring the toggle back in line with the model, but only once the
        // ticker has come to rest at one of its bounds.
        syncState();
    }

    @Override
    public void onUpdate() {
        emptyBar.update();
    }

    @Override
    public void onTick() {
        // Lets the empty-track gradient advance on ticks only while the row is disabled, in
        // addition to the unconditional update in onUpdate.
        if (!isEnabled())
            emptyBar.update();
    }

    public BooleanSetting getModel() {
        return model;
    }

    public Spring getTicker() {
        return ticker;
    }

    public StatusBar getBadge() {
        return badge;
    }

    @Override
    public void paint() {
        // The shadow background from the superclass is drawn first, so everything below is painted
        // on top of it.
        super.paint();
        // When isEnabled3 is false the row is drawn as a toggle with a track and knob; otherwise
        // it shows only a status text.
        if (!isEnabled3()) {
            updateLayout();
            // Set on every paint, so the track geometry always uses 5 whatever value markerWidth
            // had before.
            markerWidth = 5f;
            // The track sits 10 units in from the right edge. For x = 0 and width = 110, markerX =
            // 110 - 10 - 5 = 95. markerY centres the 6-unit-tall track vertically.
            final double markerX = getX() + getWidth() - 10 - markerWidth;
            final double markerY = getY() + getHeight() / 2f - 3f;
            // Once fillBar has any progress its colour replaces the empty-track gradient colour.
            Color baseColor = fillBar.getProgress() > 0 ? fillBar.getColor() : emptyBar.getColor();
            if (isEnabled() && highlighted2 && fillBar.getProgress() > 0)
                baseColor = ColorUtil.brighten(baseColor, 30.0);
            drawLines();
            // Divides by the display scale so the knob's last size argument shrinks on scaled
            // displays; a scale factor of 2 gives 0.4.
            final double shadowIntensity = 0.8 / AppController.current.getDisplay().getScaleFactor();
            // Two end pieces are drawn markerWidth apart, with a shadowed rectangle between them.
            // They all share baseColor, so the highlight brightening applies to the whole track.
            RenderUtils.drawFilledRect((float)markerX, (float)markerY, 6.0, 0.8, baseColor);
            RenderUtils.drawFilledRect((float)markerX + markerWidth, (float)markerY, 6.0, 0.8f, baseColor);
            RenderUtils.drawRectWithShadow(markerX + 2.5, markerY + 0.2, 6.0, 5.9, baseColor, false, 0.8f, 0.8f);
            // The knob's x position moves with the ticker value. With ticker's range of 0 to 5,
            // the knob travels 5 units to the right of markerX + 1.
            RenderUtils.drawFilledRect((float)markerX + 1f + (float) ticker.getValue().doubleValue(), (float)markerY + 1f, baseWidth, shadowIntensity, Palette.KNOB);

            // Only a terminal container node that has children, inside a scroll panel, gets the
            // extra marker under its first child row.
            if (getNode() != null && getNode() instanceof ContainerNode && !((ContainerNode) getNode()).getChildren().isEmpty() && ((ContainerNode) getNode()).isTerminal() && getScrollPanel() != null) {
                final ScrollPanel rw = getScrollPanel();
                // Raw list of the node's children; rows are matched against it by comparing each
                // row's node.
                final List nodeChild = ((ContainerNode) getNode()).getChildren();

                Component2 highlightedChild = null;

                // marks the first following row that belongs to this node's children
                boolean found = false;
                // Rows before this component are skipped. found is set on reaching this component,
                // so only rows after it can match.
                for (Component2 c : rw.getChildren()) {
                    if (c.equals(this)) {
                        found = true;
                        continue;
                    }
                    // The first later row whose node is one of this node's children is chosen, and
                    // the search stops there.
                    if (nodeChild.contains(c.getNode()) && found) {
                        highlightedChild = c;
                        break;
                    }
                }

                if (highlightedChild != null) {
                    // The text takes its colour from the matched child row. It is drawn an eighth
                    // of the width in from the left and 2 units above the bottom edge.
                    TextureDraw.drawTextCentered(highlightedChild.getColor(), (float) (getX() + getWidth() / 8d), (float) (getY() + getHeight() - 2), decodeString8(574, 478278689335168L), 7f, 3f, false);
                }
            }

        } else {
            // Status layout: background, then the wrapped label, then a right-aligned word chosen
            // by isActive.
            drawBackground();
            drawLines();
            String text = isActive() ? decodeString6(572, 478278689335168L) : decodeString7(573, 478278689335168L);
            TextRenderer renderer = getFontRenderer(fontSize);
            // Right-aligns the text 4 units in from the right edge, using the cached width.
            double textX = getX() + getWidth() - 4 - renderer.getCachedStringWidth(text);
            double textY = getY() + getHeight() / 2f - renderer.getStringWidth(text) / 2f;
            // The active text takes the module manager's background colour; otherwise it uses the
            // normal text colour.
            renderer.drawStringPacked(text, textX, textY, isActive() ? ModuleManager2.instance.getBackgroundColor() : Palette.TEXT);
        }
    }

    protected void drawLines() {
        TextRenderer renderer = getTextRenderer(fontSize);
        List<String> wrapped = wrapText();
        // Total block height is getStringWidth(label) times the number of lines. Half of it is
        // subtracted from the vertical centre, so the block stays centred as lines are added.
        double textHeight = renderer.getStringWidth(label) * wrapped.size();
        double startY = getY() + getHeight() / 2f - textHeight / 2f;
        for (String line : wrapped) {
            renderer.drawStringPacked(line, getX() + getPaddingX(), startY, textColor);
            // Each line moves down by textHeight / lines, which equals getStringWidth(label).
            // wrapText never returns an empty list, so this never divides by zero.
            startY += textHeight / wrapped.size();
        }
    }

    public void attachBadge() {
        // With no handler there is no badge to show, and badge stays null.
        if (model.getHandler() == null)
            return;

        badge = new StatusBar(model.getHandler());
        this.addChild(badge, decodeString1(571, 478278689335168L));
        // Layout runs again so the new child gets a position straight away.
        updateLayout();
    }

    public boolean isActive() {
        // Reports the ticker's settled state, not the model's value. Model and display can
        // disagree while the animation runs.
        return ticker.isSettled();
    }

    public void setHighlighted2(boolean highlighted2) {
        this.highlighted2 = highlighted2;
    }

    public void syncTicker() {
        // Without a model the animations are left exactly as they are.
        if (model == null)
            return;

        // resume and pause are used here, not start and stop, so a model change made elsewhere
        // carries on the animations instead of restarting them.
        if (model.getCurrent()) {
            fillBar.resume();
            ticker.resume();
        } else {
            fillBar.pause();
            ticker.pause();
        }
    }

    public void setActive(boolean active) {
        if (model != null) {
            // The model is written first. Rows listed under the model's children then get a
            // repaint of the scroll panel so they can show or hide.
            model.setValue(active);
            if (model.getChildren().size() > 0 && getScrollPanel() != null)
                getScrollPanel().repaint();
        }
        // Both animations follow the requested state even when there is no model.
        if (active) {
            fillBar.start();
            ticker.start();
        } else {
            fillBar.stop();
            ticker.stop();
        }
    }

    public void refreshIfNeeded() {
        // When enabled4 is set the row is in its status layout, and refreshes are skipped.
        if (enabled4)
            return;
        refreshState();
    }

    public void refreshState() {
        if (model != null && model.isActive())
            invokeVoid(363503299164102L);

        if (model != null) {
            // toggles the model only while it still agrees with the displayed state
            if (model.getCurrent().equals(isActive())) {
                // trySetValue acts as a gate. If it refuses the change, the method returns before
                // repainting and before advancing either animation.
                if (!model.trySetValue(!model.getCurrent()))
                    return;
                // The new value is taken from getCurrent after trySetValue has run, so it depends
                // on what trySetValue left in the model.
                model.setValue(!model.getCurrent());
            }
            if (model.getChildren().size() > 0 && getScrollPanel() != null)
                getScrollPanel().repaint();
        }

        // Both animations advance on every path that gets this far, including the path with no
        // model.
        fillBar.update();
        ticker.update();
    }

    protected void syncState()
    {
        // Nothing to do when there is no model or when the model already matches isActive.
        if (model == null || model.getCurrent().equals(isActive()))
            return;

        // Waits while the knob is mid-travel. A later call from onLayout retries once the ticker
        // rests at a bound.
        if (isAnimating())
            return;

        // Only a resting ticker that disagrees with the model reaches refreshState.
        refreshState();
    }

    public boolean isAnimating() {
        // True only when the ticker value equals neither bound. With the range 0 to 5, a value of
        // 2.5 counts as animating, while 0 or 5 does not.
        return !ticker.getValue().equals(ticker.getMaxValue()) && !ticker.getValue().equals(ticker.getMinValue());
    }

    public String getLabel() {
        return label;
    }

    private List<String> wrapText() {
        TextRenderer renderer = getTextRenderer(fontSize);
        // The label goes through the scheduler's translation strategy before it is split into
        // words, so wrapping measures the translated text.
        String[] words = AppController.current.getScheduler().getStrategy().translate(getLabel()).split(decodeString2(575, 478278689335168L));
        // Leaves a margin of 20 for the track; a width of 110 gives maxWidth 90.
        double maxWidth = getWidth() - 20;
        List<String> lines = new ArrayList<>();
        double currentWidth = 0;
        String line = "";
        for (String word : words) {
            // Measures the running width plus this word and a trailing separator, using cached
            // widths.
            double wordWidth = currentWidth + renderer.getCachedStringWidth(word + decodeString3(576, 478278689335168L));
            // A word that would pass maxWidth closes the current line and starts the next. If the
            // first word already overflows, an empty line is added before it.
            if (wordWidth > maxWidth) {
                // After a break the count restarts at 0, and the carried word's width is not added
                // to it.
                currentWidth = 0;
                lines.add(line);
                line = word + decodeString4(577, 478278689335168L);
            } else {
                currentWidth = wordWidth;
                line += word + decodeString5(578, 478278689335168L);
            }
        }
        // The last line is added even when it is empty, so the result always has at least one
        // element.
        lines.add(line);
        return lines;
    }

    // Decodes the entry selected by the top bits of the key in place, using the key's 7-bit groups as XOR pads.
    private static int lookupString(long key) {
        // The top 18 bits pick the slot. Slots already decoded, and slots whose cache entry is not
        // a String such as a pre-resolved Class, return straight away.
        int index = (int) (key >>> 46);
        if (strings[index] != null) {
            return index;
        }
        Object cacheEntry = resolvedCache[index];
        if (!(cacheEntry instanceof String)) {
            return index;
        }
        // Six bits below the slot index select a base from the fixed table that follows.
        int ordinal = (int) ((key >>> 42) & 63L);
        int offset = 0;
        switch (ordinal) {
            case 0: offset = 33; break;
            case 1: offset = 45; break;
            case 2: offset = 40; break;
            case 3: offset = 61; break;
            case 4: offset = 11; break;
            case 5: offset = 28; break;
            case 6: offset = 57; break;
            case 7: offset = 6; break;
            case 8: offset = 2; break;
            case 9: offset = 41; break;
            case 10: offset = 24; break;
            case 11: offset = 49; break;
            case 12: offset = 51; break;
            case 13: offset = 38; break;
            case 14: offset = 1; break;
            case 15: offset = 10; break;
            case 16: offset = 18; break;
            case 17: offset = 42; break;
            case 18: offset = 60; break;
            case 19: offset = 37; break;
            case 20: offset = 44; break;
            case 21: offset = 39; break;
            case 22: offset = 58; break;
            case 23: offset = 19; break;
            case 24: offset = 4; break;
            case 25: offset = 56; break;
            case 26: offset = 63; break;
            case 27: offset = 9; break;
            case 28: offset = 54; break;
            case 29: offset = 46; break;
            case 30: offset = 8; break;
            case 31: offset = 23; break;
            case 32: offset = 7; break;
            case 33: offset = 50; break;
            case 34: offset = 22; break;
            case 35: offset = 47; break;
            case 36: offset = 53; break;
            case 37: offset = 3; break;
            case 38: offset = 52; break;
            case 39: offset = 16; break;
            case 40: offset = 62; break;
            case 41: offset = 36; break;
            case 42: offset = 15; break;
            case 43: offset = 17; break;
            case 44: offset = 59; break;
            case 45: offset = 14; break;
            case 46: offset = 55; break;
            case 47: offset = 0; break;
            case 48: offset = 25; break;
            case 49: offset = 5; break;
            case 50: offset = 27; break;
            case 51: offset = 35; break;
            case 52: offset = 48; break;
            case 53: offset = 20; break;
            case 54: offset = 31; break;
            case 55: offset = 29; break;
            case 56: offset = 12; break;
            case 57: offset = 30; break;
            case 58: offset = 26; break;
            case 59: offset = 32; break;
            case 60: offset = 13; break;
            case 61: offset = 21; break;
            case 62: offset = 34; break;
            default: offset = 43;
        }
        int base = offset;
        int[] keys = new int[6];
        for (int index2 = 0; index2 < 6; index2++) {
            // Takes the six lowest 7-bit groups from the most significant to the least, and
            // subtracts the base from each, modulo 128. For example, a group of 10 with a base of
            // 33 gives 10 - 33 + 128 = 105.
            int raw = (int) ((key >>> (7 * (5 - index2))) & 127L);
            raw -= base;
            if (raw < 0) {
                raw += 128;
            }
            keys[index2] = raw;
        }
        char[] chars = ((String) cacheEntry).toCharArray();
        for (int index2 = 0; index2 < chars.length; index2++) {
            int k = keys[index2 % keys.length];
            // A zero pad ends the XOR early, so the characters after it keep their stored values.
            if (k == 0) {
                break;
            }
            chars[index2] ^= k;
        }
        // The decoded text goes to strings, not to resolvedCache. Because resolvedCache still
        // holds the String, the resolve methods know the slot has not been resolved yet.
        strings[index] = new String(chars);
        return index;
    }

    /**
     * Its signature matches invokeBootstrapType. The trailing element of the spread arguments must
     * be the boxed long key that selects the member.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String s, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle4(lookup, callSite, s, type, ((Long) args[args.length - 1]).longValue());
            // Retargets the site to the resolved handle, cast to the site type. Later calls go
            // straight to the member without coming back here.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call still needs its result, so the collected arguments are spread back
            // out and passed to the new handle.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable failure) {
            // Rethrows any failure unchanged, including checked ones, because sneakyThrow hides
            // them from the compiler.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Searches the declared methods first, then each superinterface depth-first. The first match
     * in declaration order wins.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int cnt, Class[] ptypes) {
        Method m = findDeclaredMethod4(owner, name, returnType, cnt, ptypes);
        if (m != null)
            return m;
        Class[] superInterfaces = owner.getInterfaces();
        if (superInterfaces != null) {
            for (int index = 0; index < superInterfaces.length; index++) {
                m = findMethod(superInterfaces[index], name, returnType, cnt, ptypes);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    /**
     * Mirrors findMethod for fields: declared fields first, then the superinterfaces depth-first.
     */
    private static Field findInheritedField(Class owner, String name, Class type) {
        Field f6 = findDeclaredField6(owner, name, type);
        if (f6 != null) {
            return f6;
        }
        Class[] superInterfaces = owner.getInterfaces();
        if (superInterfaces != null) {
            for (int index = 0; index < superInterfaces.length; index++) {
                f6 = findInheritedField(superInterfaces[index], name, type);
                if (f6 != null) {
                    return f6;
                }
            }
        }
        return null;
    }

    /**
     * Its signature matches bootstrapType. The site starts out pointing at invokeBootstrap, with
     * the lookup, the site itself, the name and the type bound in front, so the first call
     * resolves and relinks it.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String indy, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // Collects every call argument into an Object[], which is the last parameter of
            // invokeBootstrap.
            MethodHandle bootstrap = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle handle = MethodHandles.insertArguments(bootstrap, 0, lookup, site, indy, type);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception failure) {
            // The wrapped message carries the call-site name and type for diagnosis.
            throw new RuntimeException("" + " : " + indy + " : " + type.toString(), failure);
        }
    }

    // The descriptor holds the owner class key, the field name and the type key, separated by '\b'.
    private static Field resolveField8(long key) {
        // Decodes the slot if needed. The descriptor is read from strings, and resolvedCache tells
        // whether a Field is already cached.
        int index = lookupString(key);
        Object cacheEntry = resolvedCache[index];
        if (cacheEntry instanceof String) {
            String desc = strings[index];
            int idx = desc.indexOf(8);
            // The class keys are base-36 numbers. For example, a descriptor "a", '\b', "count",
            // '\b', "b" gives an owner key of 10, the name count, and a type key of 11.
            Class owner = resolveClass7(Long.parseLong(desc.substring(0, idx), 36));
            int start = idx + 1;
            idx = desc.indexOf(8, start);
            String name = desc.substring(start, idx);
            start = idx + 1;
            // The type key runs to the end of the descriptor, so a field descriptor has no
            // trailing separator.
            Class type = resolveClass7(Long.parseLong(desc.substring(start), 36));
            Class cursor = owner;
            // Walks up the owner's class chain, checking the declared fields and then the
            // interfaces at each level, and caches the first match.
            for (;;) {
                Field field6 = findDeclaredField6(cursor, name, type);
                if (field6 != null) {
                    resolvedCache[index] = field6;
                    return field6;
                }
                Class[] superInterfaces = cursor.getInterfaces();
                if (superInterfaces != null) {
                    for (int index2 = 0; index2 < superInterfaces.length; index2++) {
                        field6 = findInheritedField(superInterfaces[index2], name, type);
                        if (field6 != null) {
                            resolvedCache[index] = field6;
                            return field6;
                        }
                    }
                }
                // The search ends at java.lang.Object with an exception that names the owner, the
                // type and the field name.
                if (cursor.getName().equals("java.lang.Object")) {
                    StringBuffer builder = new StringBuffer();
                    builder.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(builder.toString());
                }
                cursor = cursor.getSuperclass();
                if (cursor == null) {
                    // A class with no superclass continues the walk from a class resolved through
                    // a fixed key.
                    cursor = resolveClass7(293448941306766L);
                }
            }
        }
        return (Field) cacheEntry;
    }

    private static RenderException unwrap(RenderException failure) {
        // Returns the argument as it is.
        return failure;
    }

    private static Field findDeclaredField6(Class owner, String name, Class type) {
        for (Field f6 : owner.getDeclaredFields()) {
            // The match needs the exact field type as well as the name, so two fields with the
            // same name on different types stay distinct.
            if (f6.getName().equals(name) && f6.getType() == type) {
                return f6;
            }
        }
        return null;
    }

    private static MethodHandle resolveHandle4(MethodHandles.Lookup lookup, MutableCallSite callSite, String s, MethodType type, long key) {
        // The first character of the call-site name chooses the access kind. The letter F, the
        // letter c and two numeric codes select field access; any other kind resolves a method.
        char kind = s.charAt(0);
        Field field6 = null;
        Method method4 = null;
        try {
            MethodHandle h;
            if (kind == 'F' || kind == 244 || kind == 'c' || kind == 216) {
                field6 = resolveField8(key);
                Class owner = field6.getDeclaringClass();
                String name = field6.getName();
                Class<?> type1 = field6.getType();
                // F reads a field, c reads a static field, and the two numeric codes write a field
                // and a static field.
                if (kind == 'F') {
                    h = lookup.findGetter(owner, name, type1);
                } else if (kind == 244) {
                    h = lookup.findSetter(owner, name, type1);
                } else if (kind == 'c') {
                    h = lookup.findStaticGetter(owner, name, type1);
                } else {
                    h = lookup.findStaticSetter(owner, name, type1);
                }
            } else {
                method4 = resolveMethod8(key);
                Class owner = method4.getDeclaringClass();
                String name = method4.getName();
                MethodType type2 = MethodType.methodType(method4.getReturnType(), method4.getParameterTypes());
                // H is a virtual call, b a static call; any other kind is a special call, using
                // the owner as the calling class.
                if (kind == 'H') {
                    h = lookup.findVirtual(owner, name, type2);
                } else if (kind == 'b') {
                    h = lookup.findStatic(owner, name, type2);
                } else {
                    h = lookup.findSpecial(owner, name, type2, owner);
                }
            }
            // Drops the trailing long key. For a site type of (int, long) returning String, the
            // long at index 1 is discarded, so the target receives only the int.
            return MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
        } catch (Exception failure) {
            StringBuilder builder = new StringBuilder();
            builder.append(failure.getClass().getName()).append(" : ");
            // The message names the member that was being resolved when the failure happened, or "
            // null " if none had been resolved yet.
            builder.append(field6 != null ? field6.toString() : method4 != null ? method4.toString() : " null ")
                    .append(" : ").append(failure.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Method findDeclaredMethod4(Class owner, String name, Class rt, int pc, Class[] pt) {
        for (Method m : owner.getDeclaredMethods()) {
            // The name and the exact return type must match, then the parameter count, then every
            // parameter type by identity.
            if (!m.getName().equals(name) || m.getReturnType() != rt)
                continue;
            Class[] mpt = m.getParameterTypes();
            if (mpt.length != pc)
                continue;
            int index = 0;
            while (true) {
                // All pc parameter types matched. When pc is 0 this is reached at once, and the
                // first no-argument method with that name and return type is returned.
                if (index >= pc) {
                    return m;
                }
                if (mpt[index] != pt[index]) {
                    break;
                }
                index++;
            }
        }
        return null;
    }

    private static Class resolveClass7(long key) {
        int index = lookupString(key);
        Object cacheEntry = resolvedCache[index];
        Class owner = null;
        try {
            if (cacheEntry instanceof String) {
                // The decoded name goes to Class.forName, and the Class replaces the String so
                // later calls skip the lookup. Slots pre-filled with a Class in initStrings skip
                // forName entirely.
                owner = Class.forName(strings[index]);
                resolvedCache[index] = owner;
                return owner;
            }
        } catch (Exception failure) {
            throw new RuntimeException(failure.toString());
        }
        return (Class) cacheEntry;
    }

    // The descriptor holds the owner class key, the method name, the parameter type keys and the return type key, separated by '\b'.
    private static Method resolveMethod8(long key) {
        int index = lookupString(key);
        Object cacheEntry = resolvedCache[index];
        if (cacheEntry instanceof String) {
            String desc = strings[index];
            // Parses the owner key and the method name in the same way as resolveField8.
            int idx = desc.indexOf(8);
            Class owner = resolveClass7(Long.parseLong(desc.substring(0, idx), 36));
            int start = idx + 1;
            idx = desc.indexOf(8, start);
            String name = desc.substring(start, idx);
            int pc = -1;
            int scan = idx;
            // Counts the type keys after the name. For "O", '\b', "m", '\b', "P", '\b', "R", '\b'
            // this gives pc = 2: one parameter and the return type R.
            do {
                pc++;
                scan++;
            } while ((scan = desc.indexOf(8, scan)) > -1);
            int pc2 = pc - 1;
            Class[] pt = new Class[pc2];
            // the last type parsed is the return type
            Class rt = null;
            // Every token, the last included, is ended by indexOf(8), so a method descriptor must
            // end with a separator after the return type key.
            start = idx + 1;
            for (int index2 = 0; index2 < pc; index2++) {
                int end = desc.indexOf(8, start);
                rt = resolveClass7(Long.parseLong(desc.substring(start, end), 36));
                if (index2 < pc2) {
                    pt[index2] = rt;
                }
                start = end + 1;
            }
            Class cursor = owner;
            // The first pass searches only the declared methods along the superclass chain.
            for (;;) {
                Method m = findDeclaredMethod4(cursor, name, rt, pc2, pt);
                if (m != null) {
                    resolvedCache[index] = m;
                    return m;
                }
                if (cursor.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cursor = cursor.getSuperclass()) == null) {
                    // The class is resolved for its caching effect only; its result is not used
                    // before the search ends.
                    resolveClass7(293448941306766L);
                    break;
                }
            }
            // The second pass searches the interfaces of each class in the chain, through
            // findMethod.
            cursor = owner;
            for (;;) {
                Class[] superInterfaces = cursor.getInterfaces();
                if (superInterfaces != null) {
                    for (int index2 = 0; index2 < superInterfaces.length; index2++) {
                        Method m = findMethod(superInterfaces[index2], name, rt, pc2, pt);
                        if (m != null) {
                            resolvedCache[index] = m;
                            return m;
                        }
                    }
                }
                if (cursor.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cursor = cursor.getSuperclass()) == null) {
                    cursor = resolveClass7(293448941306766L);
                }
            }
            // Reached only when neither pass finds the method. The message lists the owner, the
            // return type, the name and the parameter types.
            StringBuffer builder = new StringBuffer();
            builder.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rt.getName())
                    .append(' ').append(name).append('(');
            int index2 = 0;
            while (index2 < pc2) {
                builder.append(pt[index2].getName());
                if (++index2 < pc2) {
                    builder.append(", ");
                }
            }
            builder.append(')');
            throw new RuntimeException(builder.toString());
        }
        return (Method) cacheEntry;
    }

    private static void initStrings() {
        Object[] resolvedCache = ProgressLabel.resolvedCache;
        // Slots 1 and 2 are pre-resolved to primitive classes and have text set as well, so
        // lookupString and resolveClass7 return those classes without going through forName.
        resolvedCache[0] = "";
        resolvedCache[1] = void.class;
        strings[1] = "java/lang/Void";
        resolvedCache[2] = int.class;
        strings[2] = "java/lang/Integer";
        // Slots holding a String are treated by lookupString as encoded text, to be decoded on
        // first use.
        resolvedCache[3] = "";
        resolvedCache[4] = "";
        resolvedCache[5] = "";
        resolvedCache[6] = "";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets any Throwable escape without being declared; the declared return
        // type lets callers write it as a throw.
        throw (T) t;
    }

    private static void invokeVoid(long key) {
        // Cell 0 holds the void site. A LinkageError raised while linking is cached as well, so
        // every later call rethrows that same error.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(0, null, failure);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to a static method of this class with the bootstrapType
        // signature. Lookup failures are turned into LinkageErrors and cached.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ProgressLabel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = new Class<?>[3];
        p[0] = MethodHandles.Lookup.class;
        p[1] = String.class;
        p[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, p);
    }

    /**
     * Must match the call in invokeVoid exactly: one long parameter and a void result.
     */
    private static MethodType voidSiteType() {
        Class<?>[] p = new Class<?>[1];
        p[0] = long.class;
        return MethodType.methodType(void.class, p);
    }

    private static String decodeString1(int index, long key) {
        // Each decodeString method owns its own cell, here cell 2, so each call site links and
        // retargets independently of the others.
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    /**
     * Must match the string call sites exactly: an int and a long in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] p = new Class<?>[2];
        p[0] = int.class;
        p[1] = long.class;
        return MethodType.methodType(String.class, p);
    }

    private static String decodeString2(int index, long key) {
        // Same pattern as decodeString1, using cell 3.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String decodeString3(int index, long key) {
        // Same pattern as decodeString1, using cell 4.
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String decodeString4(int index, long key) {
        // Same pattern as decodeString1, using cell 5.
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String decodeString5(int index, long key) {
        // Same pattern as decodeString1, using cell 6.
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        // Cell 7 caches the handle whose signature matches invokeBootstrap, and bootstrapCallSite
        // builds its initial site target from it.
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, MethodHandles.lookup().findStatic(ProgressLabel.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallLinkage.keep(7, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(7, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Lookup, site, name, type and the collected arguments in; the call's result out as an Object.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] p = new Class<?>[5];
        p[0] = MethodHandles.Lookup.class;
        p[1] = MutableCallSite.class;
        p[2] = String.class;
        p[3] = MethodType.class;
        p[4] = Object[].class;
        return MethodType.methodType(Object.class, p);
    }

    private static String decodeString6(int index, long key) {
        // Same pattern as decodeString1, using cell 8.
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String decodeString7(int index, long key) {
        // Same pattern as decodeString1, using cell 9.
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String decodeString8(int index, long key) {
        // Same pattern as decodeString1, using cell 10.
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(10,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                stringSiteType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index,
                    key);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. get returns the
     * value or throws the error.
     */
    private static final class CallLinkage {
        /**
         * Has 11 slots: cell 0 is the void site, cell 1 the bootstrap handle, cell 7 the
         * invokeBootstrap handle, and the rest are string sites.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets the first writer win. Threads that race here all get back the
            // stored entry, so a site is linked into use only once.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap receives the lookup, the name and the type. Its result must be a
                // CallSite whose target type equals that requested type, args[2].
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!(((CallSite) value).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. Its result
                // is cast through an identity handle of the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: illegal access, missing method, missing field, or
            // IncompatibleClassChangeError by default.
            if (failure.getCause() instanceof LinkageError)
                return (LinkageError) failure.getCause();
            LinkageError replacement = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
                replacement = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(failure.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has no
            // cause.
            replacement.initCause(failure.getCause() == null ? failure : failure.getCause());
            return replacement;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
