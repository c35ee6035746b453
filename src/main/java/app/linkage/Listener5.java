/*
 * Draws an overlay of the other entities around the local player, either as a radar of dots or as
 * a text list of nearby players sorted by a per-entity ratio. The two render callbacks both call
 * renderRadar and differ only in the vertical origin they pick. The static half of the class links
 * string-keyed call sites at run time: bootstrapSite builds a MutableCallSite whose first call
 * runs bootstrapCall, which asks resolveHandle for the real field or method handle, installs it
 * and then invokes it. findField, findMethod and loadClass parse encoded descriptors from strings,
 * and cache keeps each resolved Class, Field or Method per slot; CallSiteLinkage keeps the first
 * stored handle, site or error per cell.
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
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class Listener5 extends Component2
{
    /**
     * Decoded text per slot, null until decodeString fills it; findField and findMethod parse a
     * descriptor from it and loadClass hands it to Class.forName.
     */
    private static final String[] strings;
    
    /**
     * Same five slots as strings; a slot holds an encoded String until it is resolved and then the
     * Class, Field or Method itself, so the instanceof String check in each resolver tells
     * resolved slots from unresolved ones.
     */
    private static final Object[] cache;
    
    /**
     * Set once in the static initializer from desiredAssertionStatus; it gates the assertion in
     * the list layout of renderRadar.
     */
    static final boolean assertionsDisabled;
    
    /**
     * Supplies the registry of settings and the scroll offset read on every frame; assigned once
     * in the constructor.
     */
    private final StateBinder context;
    
    /**
     * Both offsets are zero, so renderRadar places everything straight from getX and getHeight.
     */
    @Override
    public double getOffsetX() {
        return 0.0;
    }
    
    @Override
    public double getOffsetY() {
        return 0.0;
    }
    
    @Override
    public void onLoad() {
    }
    
    @Override
    public void onUnload() {
    }
    
    @Override
    public void onEvent(final CallSiteLinker fb) {
    }
    
    @Override
    public void onRenderTick() {
        this.renderRadar(false);
    }
    
    @Override
    public void onPostRender() {
        this.renderRadar(true);
    }
    
    /**
     * Draws one frame in the layout picked by the mode setting; nothing is drawn when the world is
     * invalid or the local player is spectating. n and n2 are the top-left origin that every radar
     * and list element is placed from.
     */
    private void renderRadar(final boolean b) {
        // The text renderer at scale 1.0 is used only by the list layout.
        final TextRenderer v = AppController.current.getMonitor().scale(1.0);
        double n = this.getX();
        // Origin from the height: with height 20 and scroll offset 5 the post-render call gives 15
        // and the tick call gives 20 + 2 = 22; the float casts round the value before it is
        // widened back to double.
        double n2 = (float)((float)this.getHeight() - (b ? this.context.getScroll().getOffset() : -2.0));
        final LocalPlayer player = Settings.getPlayer();
        final BodyHandle world = Settings.getWorld();
        if (world.isInvalid()) {
            return;
        }
        if (player.isSpectating()) {
            return;
        }
        // Both layouts walk this same entry list, but only the list layout filters it by class,
        // distance and visibility.
        final List entries = world.getEntries();
        // Radar layout when the mode setting equals radarMode; any other mode falls through to the
        // text list.
        if (this.context.getRegistry().mode.getValue() == this.context.getRegistry().radarMode) {
            // Records whether GL capability 3042 is on before any drawing, so the end of this
            // branch can switch it back on if a helper turned it off.
            final boolean glEnabled = GL11.glIsEnabled(3042);
            // n3 is the side of the square or the diameter of the circle, n4 half of it, n5 the
            // factor from world distance to pixels and n6 the size of each dot.
            final double n3 = this.context.getRegistry().radius.getValue().doubleValue();
            final double n4 = n3 / 2.0;
            final double n5 = this.context.getRegistry().scale.getValue().doubleValue();
            final double n6 = this.context.getRegistry().dotScale.getValue().doubleValue();
            // b2 selects the square layout; any other rotation value draws a circle and changes
            // how dots are kept inside the shape.
            final boolean b2 = this.context.getRegistry().rotation.getValue() == this.context.getRegistry().rotationMode;
            if (this.context.getRegistry().showShadow.getValue()) {
                if (b2) {
                    // Square background with a soft shadow, only when the shadow setting is on.
                    RenderUtils.drawRectWithShadow(n, n2, n3, n3, new Color(-1877995504, true), false, 3.0f, 1.0f);
                }
                else {
                    GLColor.drawCircle(n, n2, 0.0, n3, 0.0, 0.0, 0.0, 0.5);
                }
            }
            if (this.context.getRegistry().showBorder.getValue()) {
                // the half-pixel shift stays in effect for everything drawn afterwards
                n -= 0.5;
                n2 -= 0.5;
                // Vertical line of the crosshair, one pixel wide and centred: with n3 = 80 it
                // spans x from n + 39.5 to n + 40.5 and runs from half a pixel below the top to
                // half a pixel above the bottom.
                GLColor.drawColorRect(n + n3 / 2.0 - 0.5, n2 + 0.5, n + n3 / 2.0 + 0.5, n2 + n3 - 0.5, new Color(-10132123, true));
                // Horizontal line of the crosshair, built the same way along the other axis.
                GLColor.drawColorRect(n + 0.5, n2 + n3 / 2.0 - 0.5, n + n3 - 0.5, n2 + n3 / 2.0 + 0.5, new Color(-10132123, true));
            }
            // The accent bar and glow along the top edge exist only in the square layout with
            // shadow enabled.
            if (this.context.getRegistry().showShadow.getValue() && b2) {
                // Rainbow mode draws the bar as one-pixel columns whose hue advances 0.005 per
                // column from the current colour's hue, with a small shadowed cap at each end.
                if (AppController.current.getPresenter().resources.isRainbow()) {
                    RenderUtils.drawRectWithShadow(n + 1.0, n2 + 0.5, 2.0, 1.5, AppController.current.getPresenter().resources.getColor(), false, 1.0f, 1.0f);
                    final Color p3 = AppController.current.getPresenter().resources.getColor();
                    final float[] array = new float[3];
                    Color.RGBtoHSB(p3.getRed(), p3.getGreen(), p3.getBlue(), array);
                    float n9 = array[0];
                    Color b3 = p3;
                    // Columns run from offset 2 to just under n3 - 2: with n3 = 80 that is columns
                    // 2 to 77, 76 columns, shifting the hue by 0.38 in total.
                    for (float n10 = 2.0f; n10 < n3 - 2.0; ++n10) {
                        b3 = ColorUtil.fromHsb(n9, 0.9f, 1.0f);
                        n9 = (float)(n9 + 0.005);
                        RenderUtils.drawFilledRectFloat(n + n10, n2 + 0.1, 1.0, 1.75, b3);
                    }
                    // The right cap takes the last gradient colour so the bar ends in the hue it
                    // reached.
                    RenderUtils.drawRectWithShadow(n + n3 - 3.0, n2 + 0.5, 2.0, 1.5, b3, false, 1.0f, 1.0f);
                }
                else {
                    // Without rainbow mode the bar is one shadowed rectangle of the current
                    // colour, two pixels narrower than the radar.
                    RenderUtils.drawRectWithShadow(n + 1.0, n2 + 0.5, n3 - 2.0, 1.5, AppController.current.getPresenter().resources.getColor(), false, 1.0f, 1.0f);
                }
                // The glow around the whole square uses the accent colour with alpha set to 100 of
                // 255.
                final MutableColor db = new MutableColor(Palette.accent);
                db.setAlpha(100);
                RenderUtils.drawRoundedRectGlow(n, n2, n3, n3, db, 3.0f, 1.0f, 1.0f);
            }
            // Every entry except the local player's own entity gets a dot, with no class filter in
            // this layout.
            for (final Object next : entries) {
                if (next != player.getPlayerEntity()) {
                    final SourceAccessor e = new SourceAccessor(next);
                    // Per-entity properties that decide the dot's colour below.
                    final PropertyCache x = MetricsCalculator.compute(e, player);
                    // Positions are interpolated between the previous and current tick by the
                    // partial tick: previous 10, current 12 and partial 0.25 give 10.5, so dots
                    // move smoothly between ticks.
                    final double n11 = player.getPrevPosZ() + (player.getPosZ() - player.getPrevPosZ()) * Settings.getTimer().getPartialTicks();
                    final double n12 = player.getPrevPosX() + (player.getPosX2() - player.getPrevPosX()) * Settings.getTimer().getPartialTicks();
                    final double n13 = e.getPrevPosZ() + (e.getPosZ() - e.getPrevPosZ()) * Settings.getTimer().getPartialTicks();
                    final double n14 = e.getPrevPosX() + (e.getPosX2() - e.getPrevPosX()) * Settings.getTimer().getPartialTicks();
                    // Multiplying by pi/180 treats the yaw value as degrees before taking the
                    // cosine and sine.
                    final float cos = (float)Math.cos(player.getYawRad() * 0.017453292519943295);
                    final float sin = (float)Math.sin(player.getYawRad() * 0.017453292519943295);
                    // Rotates the offset (dz, dx) into the player's view and scales it to pixels;
                    // with yaw 0, dz = 4, dx = 0 and scale 2 this gives x2 = -8 and b4 = 0.
                    double x2 = -((n13 - n11) * cos + (n14 - n12) * sin) * n5;
                    double b4 = -((n14 - n12) * cos - (n13 - n11) * sin) * n5;
                    final double x3;
                    final double x4;
                    if (b2) {
                        if (this.context.getRegistry().rotate.getValue()) {
                            // With rotate on, each axis is clamped so a whole dot stays inside the
                            // square: with n3 = 80 and n6 = 4 the offset range is -38 to 38 around
                            // the centre.
                            x3 = n + n4 + MathUtil.clamp(x2, -n4 + n6 / 2.0, n4 - n6 / 2.0);
                            // The vertical position never goes above n2 + 4, which keeps dots off
                            // the accent bar at the top edge.
                            x4 = Math.max(n2 + n4 + MathUtil.clamp(b4, -n4 + n6 / 2.0, n4 - n6 / 2.0), n2 + 4.0);
                        }
                        else {
                            // With rotate off only the top limit applies, so dots can land outside
                            // the square on the other three sides.
                            x3 = n + n4 + x2;
                            x4 = Math.max(n2 + n4 + b4, n2 + 4.0);
                        }
                    }
                    else {
                        // keep dots outside the circle on its edge
                        if (this.context.getRegistry().rotate.getValue() && Math.sqrt(x2 * x2 + b4 * b4) > n4) {
                            // Keeps the dot's direction and moves it onto radius n4 - 0.5: x2 =
                            // 60, b4 = 0 and n4 = 40 give angle 0 and x2 = 39.5.
                            final float n15 = (float)Math.atan2(b4, x2);
                            x2 = (float)((n4 - 0.5) * Math.cos(n15));
                            b4 = (float)((n4 - 0.5) * Math.sin(n15));
                        }
                        // The radar centre is the origin plus half the size on both axes.
                        x3 = n + n4 + x2;
                        x4 = n2 + n4 + b4;
                    }
                    // Colour starts as white and is then chosen by colour mode; the two overrides
                    // after that are applied in order, so when both match the event-bus colour
                    // wins over the feed colour.
                    Color white = Color.WHITE;
                    if (this.context.getRegistry().colorMode.getValue() == this.context.getRegistry().colorDefault) {
                        white = this.context.getRegistry().colorCustom.getColor();
                    }
                    else if (this.context.getRegistry().colorMode.getValue() == this.context.getRegistry().colorTeam) {
                        // Team mode keeps white when the entity has no team colour.
                        final MutableColor cursor = x.getCursor(true);
                        if (cursor != null) {
                            white = cursor;
                        }
                    }
                    else if (this.context.getRegistry().colorMode.getValue() == this.context.getRegistry().colorFriend) {
                        // Friend mode picks the enemy colour when the entity reports visible,
                        // otherwise the primary colour.
                        white = (x.isVisible() ? this.context.getRegistry().colorEnemy.getColor() : this.context.getRegistry().colorPrimary.getColor());
                    }
                    if (x.isGateOpen() && AppController.current.getFeed().enabledFlag.getValue()) {
                        white = AppController.current.getFeed().color.getColor();
                    }
                    if (x.isOk() && AppController.current.getEventBus().enabledSetting.getValue()) {
                        white = AppController.current.getEventBus().colorSetting.getColor();
                    }
                    // Option B draws a box with a 0.5 outline and a translucent fill; every other
                    // value draws a line plus a rounded dot with a dark outline.
                    if (this.context.getRegistry().highlight.getValue() == this.context.getRegistry().optionB) {
                        GLColor.drawBox(x3 - n6 / 2.0, x4 - n6 / 2.0, x3 + n6 / 2.0, x4 + n6 / 2.0, 0.5, white, new Color(1342177280, true));
                    }
                    else {
                        // Half the dot size, so the dot is centred on (x3, x4) rather than hung
                        // from its corner.
                        final double n16 = n6 / 2.0;
                        RenderUtils.drawVerticalLine(x3 - n16, x4 - n16, n6, 0.5, white);
                        RenderUtils.drawRoundedRectCircle((float)(x3 - n16), (float)(x4 - n16), (float)n6, 1.0f, 0.75f, new Color(-16777216, true));
                    }
                }
            }
            // Only switches the capability back on when it was on before and is off now; this
            // never turns it off.
            if (glEnabled && !GL11.glIsEnabled(3042)) {
                GL11.glEnable(3042);
            }
        }
        else {
            // list holds entity/property pairs for drawing, and list2 the raw entries already
            // taken, so an entry listed twice is drawn once.
            List<KeyValuePair> list = new ArrayList<KeyValuePair>();
            final List list2 = new ArrayList();
            // A maximum distance of 0 turns the distance filter off.
            final int intValue = this.context.getRegistry().maxDistance.getValue().intValue();
            for (final Object next2 : entries) {
                // Only entries whose class is assignable to the registered player class are
                // listed.
                if (!ClassRegistry.playerClass.isAssignableFrom(next2.getClass())) {
                    continue;
                }
                if (next2 == player.getPlayerEntity()) {
                    continue;
                }
                if (list2.contains(next2)) {
                    continue;
                }
                final SourceAccessor e2 = new SourceAccessor(next2);
                // The distance limit is inclusive: with a limit of 30 an entity at 30.0 stays and
                // one at 30.1 is skipped.
                if (intValue != 0 && !(player.getDistanceTo(e2) <= intValue)) {
                    continue;
                }
                // Entities the presenter marks as hidden are left out.
                if (AppController.current.getPresenter().isHidden(e2)) {
                    continue;
                }
                list.add(KeyValuePair.of(e2, MetricsCalculator.compute(e2, player)));
                list2.add(next2);
            }
            // With nothing left after filtering, no background or text is drawn at all.
            if (list.isEmpty()) {
                return;
            }
            // Sorted ascending by ratio, so the lowest ratio is drawn first.
            list.sort(Comparator.comparingDouble(oc -> ((PropertyCache)oc.getValue()).getRatio()));
            final int intValue2 = this.context.getRegistry().limit.getValue().intValue();
            int n17 = 0;
            // A limit of 0 means no limit; otherwise the rest is cut and counted: 12 entries with
            // limit 5 keep the first 5 and give n17 = 7.
            if (this.context.getRegistry().limit.getValue().doubleValue() != 0.0 && list.size() > intValue2) {
                n17 = list.size() - intValue2;
                list = list.subList(0, intValue2);
            }
            // Vertical offset of the current row; each row is 10 pixels tall.
            int n18 = 0;
            for (final KeyValuePair oc2 : list) {
                final SourceAccessor e3 = (SourceAccessor)oc2.getSecond();
                final PropertyCache x5 = (PropertyCache)oc2.getFirst();
                // Checked only when assertions are enabled for this class.
                if (!Listener5.assertionsDisabled && x5 == null) {
                    throw new AssertionError();
                }
                // The ratio is truncated to an int and picks one of three label texts: above 100,
                // above 50, or anything else, so 75 takes the second.
                final int n19 = (int)x5.getRatio();
                String s;
                if (n19 > 100) {
                    s = stringSite0(3098, 338768655041653L);
                }
                else if (n19 > 50) {
                    s = stringSite1(3099, 338768655041653L);
                }
                else {
                    s = stringSite2(3100, 338768655041653L);
                }
                final String s2 = String.format("", s, n19);
                // Row background is 10 pixels tall with a fainter half-pixel line along its
                // bottom, drawn only when the shadow setting is on.
                if (this.context.getRegistry().showShadow.getValue()) {
                    GLColor.drawColorRect(n, n2 + n18, n + this.getWidth2(), n2 + n18 + 10.0, new Color(20, 20, 20, 180));
                    GLColor.drawColorRect(n, n2 + n18 + 9.5, n + this.getWidth2(), n2 + n18 + 10.0, new Color(25, 25, 25, 65));
                }
                final String u = x5.getSourceId();
                int n20;
                // Name colour: the feed colour when the feed is enabled for this id, else the
                // event-bus colour when that is, else -1, the same value passed for the right-hand
                // text.
                if (AppController.current.getFeed().isEnabledFor(u)) {
                    n20 = AppController.current.getFeed().color.toRgb();
                }
                else {
                    n20 = (AppController.current.getEventBus().isEnabledFor(u) ? AppController.current.getEventBus().colorSetting.toRgb() : -1);
                }
                // The id is left-aligned one pixel in; the value text is right-aligned one pixel
                // from the right edge using its cached width.
                v.drawShadowedStringInt(u, n + 1.0, n2 + 2.0 + n18, n20);
                v.drawShadowedStringInt(s2, n + this.getWidth2() - v.getCachedStringWidth(s2) - 1.0, n2 + 2.0 + n18, -1);
                // Moves down one row height for the next entry.
                n18 += 10;
            }
            // One extra row reports how many entries the limit cut off, as that count followed by
            // a fixed suffix.
            if (n17 > 0) {
                if (this.context.getRegistry().showShadow.getValue()) {
                    GLColor.drawColorRect(n, n2 + n18, n + this.getWidth2(), n2 + n18 + 10.0, new Color(20, 20, 20, 180));
                    GLColor.drawColorRect(n, n2 + n18 + 9.5, n + this.getWidth2(), n2 + n18 + 10.0, new Color(25, 25, 25, 65));
                }
                v.drawShadowedStringInt(n17 + stringSite3(3101, 338768655041653L), n + 1.0, n2 + 2.0 + n18, -1);
            }
        }
    }
    
    /**
     * The context is kept for every later frame; nothing is drawn until a render callback runs.
     */
    public Listener5(final StateBinder context) {
        super();
        this.context = context;
    }
    
    /**
     * Runs on the first call through a site: the trailing long argument is the key that
     * resolveHandle decodes into a real handle, which is installed as the site's target so later
     * calls go straight to it, and then this first call is invoked with the same arguments spread
     * from the array.
     */
    private static Object bootstrapCall(final MethodHandles.Lookup lookup, final MutableCallSite cs, final String s, MethodType methodType, final Object[] array) {
        try {
            final MethodHandle resolveHandle = resolveHandle(lookup, cs, s, methodType, (long)array[array.length - 1]);
            // explicitCastArguments adapts the resolved handle to the exact type the call site was
            // created with.
            cs.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            return (Object)resolveHandle.asSpreader((Class)Object[].class, array.length).invoke(array);
        }
        catch (Throwable throwable) {
            // The original throwable is rethrown unwrapped, checked or not.
            throw rethrowUnchecked(throwable);
        }
    }
    
    /**
     * The initial target is bootstrapCall with the lookup, the site itself, the name and the type
     * bound in front, and the call's own arguments collected into an Object[], so the first
     * invocation triggers resolution.
     */
    private static CallSite bootstrapSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite cs = new MutableCallSite(methodType);
        try {
            cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapMethodHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, cs, s, methodType), methodType));
            return cs;
        }
        catch (Exception ex) {
            // Any failure while building the site is wrapped with the site name and type in the
            // message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString()).toString(), ex);
        }
    }
    
    /**
     * Matches bootstrapCall's signature: lookup, site, name, type and the collected argument
     * array, returning Object.
     */
    private static MethodType bootstrapType0() {
        final Class[] array = { null, null, null, null, null };
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = MethodType.class;
        array[4] = Object[].class;
        return MethodType.methodType(Object.class, (Class[])array);
    }
    
    /**
     * Matches bootstrapSite's signature: lookup, name and type, returning a CallSite.
     */
    private static MethodType bootstrapType1() {
        final Class[] array = { null, null, null };
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, (Class[])array);
    }
    
    /**
     * Type of the label sites: an int and a long key in, a String out.
     */
    private static MethodType stringSiteType() {
        final Class[] array = { null, null };
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, (Class[])array);
    }
    
    // The first character of the site name selects field access or the kind of method call.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        // 'Ú' and 'c' give an instance getter and setter, 'r' and 'Y' a static getter and setter;
        // for methods 'o' gives a virtual handle, 'þ' a static one, and any other character a
        // special handle using the declaring class as caller.
        final char char1 = s.charAt(0);
        Method m = null;
        Field f = null;
        try {
            final MethodHandle methodHandle;
            if (char1 == '\u00da' || char1 == 'c' || char1 == 'r' || char1 == 'Y') {
                f = findField(n);
                final Class declaringClass = f.getDeclaringClass();
                final String name = f.getName();
                final Class type = f.getType();
                if (char1 == '\u00da') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (char1 == 'c') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (char1 == 'r') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                m = findMethod(n);
                final Class declaringClass2 = m.getDeclaringClass();
                final String name2 = m.getName();
                final MethodType methodType2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (char1 == 'o') {
                    methodHandle = lookup.findVirtual(declaringClass2, name2, methodType2);
                }
                else if (char1 == '\u00fe') {
                    methodHandle = lookup.findStatic(declaringClass2, name2, methodType2);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // Adds an ignored long as the last parameter, so the resolved handle accepts the
            // trailing key that every call through the site passes.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            // The message names the exception class and, when resolution got that far, the field
            // or method involved.
            final StringBuilder append = new StringBuilder().append(ex.getClass().getName()).append(" : ");
            String string;
            if (f != null) {
                string = f.toString();
            }
            else if (m != null) {
                string = m.toString();
            }
            else {
                string = " null ";
            }
            throw new RuntimeException(append.append(string).append(" : ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Parses a descriptor of the form owner, name and type separated by backspace characters,
     * where owner and type are base-36 keys for loadClass. The search looks at declared fields of
     * each class up the chain and the interfaces of each, and the hit is stored in cache so later
     * calls return it directly.
     */
    private static Field findField(final long n) {
        final int slot = decodeString(n);
        final Object o = Listener5.cache[slot];
        if (!(o instanceof String)) {
            return (Field)o;
        }
        final String s = Listener5.strings[slot];
        // For a descriptor such as abc, foo, xyz, the text before the first separator is read as a
        // base-36 key for the owner class and the field name lies between the first and second
        // separators.
        final int index = s.indexOf('\b');
        final Class class1 = loadClass(Long.parseLong(s.substring(0, index), 36));
        final int index2 = index + 1;
        final int index3 = s.indexOf('\b', index2);
        final String substring = s.substring(index2, index3);
        final int index4 = index3 + 1;
        final Class class2 = loadClass(Long.parseLong(s.substring(index4), 36));
        Class superclass = class1;
        do {
            final Field declaredField = findDeclaredField(superclass, substring, class2);
            if (declaredField != null) {
                Listener5.cache[slot] = declaredField;
                return declaredField;
            }
            final Class[] interfaces = superclass.getInterfaces();
            if (interfaces != null) {
                for (int length = interfaces.length, i = 0; i < length; ++i) {
                    final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], substring, class2);
                    if (fieldInHierarchy != null) {
                        Listener5.cache[slot] = fieldInHierarchy;
                        return fieldInHierarchy;
                    }
                }
            }
            // Reaching java.lang.Object without a match throws, after Object's own fields and
            // interfaces have been searched.
            if (superclass.getName().equals("java.lang.Object")) {
                throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(class1.getName()).append(' ').append(class2.getName()).append(' ').append(substring).toString());
            }
            superclass = superclass.getSuperclass();
            // When getSuperclass returns null, the class loaded from a fixed key is used and the
            // search continues from it.
            if (superclass == null) {
                superclass = loadClass(216947062310076L);
            }
        } while (true);
    }
    
    /**
     * Name and type must both match exactly; the type is compared with ==, so a subtype never
     * matches, and the first declared match wins.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
        final Field[] fields;
        for (int length = (fields = clazz.getDeclaredFields()).length, i = 0; i < length; ++i) {
            final Field field = fields[i];
            if (field.getName().equals(s) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Depth-first over superinterfaces: the interface's own fields first, then each superinterface
     * in declaration order.
     */
    private static Field findFieldInHierarchy(final Class clazz, final String s, final Class clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int length = interfaces.length, i = 0; i < length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], s, clazz2);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }
    
    /**
     * Descriptor is owner, name, then one key per class, each key terminated by a separator; the
     * last key is the return type and the keys before it are the parameters. For owner, m, A, B, R
     * with three separators after the name, n2 is 3, the parameters are A and B and the return
     * type is R.
     */
    private static Method findMethod(final long n) {
        final int slot = decodeString(n);
        final Object o = Listener5.cache[slot];
        if (!(o instanceof String)) {
            return (Method)o;
        }
        final String s = Listener5.strings[slot];
        final int index = s.indexOf('\b');
        final Class class1 = loadClass(Long.parseLong(s.substring(0, index), 36));
        final int index2 = index + 1;
        final int index3 = s.indexOf('\b', index2);
        final String substring = s.substring(index2, index3);
        // Counts the separators after the name; at least one key, the return type, must follow it.
        int i = index3;
        int n2 = -1;
        while (true) {
            ++n2;
            ++i;
            if ((i = s.indexOf('\b', i)) <= -1) {
                break;
            }
        }
        // the last encoded class is the return type, the ones before it are the parameters
        final Class[] array = new Class[n2 - 1];
        Class loadClass = null;
        int index4 = index3 + 1;
        // Each key is read up to its own trailing separator, so the final key needs one too.
        for (int j = 0; j < n2; ++j) {
            final int index5 = s.indexOf('\b', index4);
            loadClass = loadClass(Long.parseLong(s.substring(index4, index5), 36));
            if (j < array.length) {
                array[j] = loadClass;
            }
            index4 = index5 + 1;
        }
        // The first pass walks the superclass chain using declared methods only.
        Class superclass = class1;
        do {
            final Method declaredMethod = findDeclaredMethod(superclass, substring, loadClass, array.length, array);
            if (declaredMethod != null) {
                Listener5.cache[slot] = declaredMethod;
                return declaredMethod;
            }
            if (superclass.getName().equals("java.lang.Object")) {
                break;
            }
            superclass = superclass.getSuperclass();
            if (superclass == null) {
                loadClass(216947062310076L);
                break;
            }
        } while (true);
        // The second pass walks the same chain again and searches the interfaces of each class
        // depth-first.
        Class superclass2 = class1;
        while (true) {
            final Class[] interfaces;
            if ((interfaces = superclass2.getInterfaces()) != null) {
                for (int l = 0; l < interfaces.length; ++l) {
                    final Method methodInHierarchy = findMethodInHierarchy(interfaces[l], substring, loadClass, array.length, array);
                    if (methodInHierarchy != null) {
                        Listener5.cache[slot] = methodInHierarchy;
                        return methodInHierarchy;
                    }
                }
            }
            if (superclass2.getName().equals("java.lang.Object")) {
                break;
            }
            superclass2 = superclass2.getSuperclass();
            if (superclass2 == null) {
                superclass2 = loadClass(216947062310076L);
            }
        }
        // The message lists the owner, the return type, the name and the parameter types in order.
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(class1.getName()).append(' ').append(loadClass.getName()).append(' ').append(substring).append('(');
        int n3 = 0;
        while (n3 < array.length) {
            sb.append(array[n3].getName());
            if (++n3 < array.length) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }
    
    private static Method findMethodInHierarchy(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int length = interfaces.length, i = 0; i < length; ++i) {
                final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], s, clazz2, n, array);
                if (methodInHierarchy != null) {
                    return methodInHierarchy;
                }
            }
        }
        return null;
    }
    
    /**
     * Name, return type, parameter count and each parameter type must match exactly with ==; the
     * labelled continue moves on to the next method at the first differing parameter.
     */
    private static Method findDeclaredMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method[] methods;
        outer:
        for (int length = (methods = clazz.getDeclaredMethods()).length, i = 0; i < length; ++i) {
            final Method method = methods[i];
            if (method.getName().equals(s) && method.getReturnType() == clazz2) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == n) {
                    for (int j = 0; j < n; ++j) {
                        if (parameterTypes[j] != array[j]) {
                            continue outer;
                        }
                    }
                    return method;
                }
            }
        }
        return null;
    }
    
    /**
     * The slot holds a String until the first load; after that the Class itself is returned
     * without calling forName again.
     */
    private static Class loadClass(final long n) {
        final int slot = decodeString(n);
        final Object o = Listener5.cache[slot];
        try {
            if (o instanceof String) {
                final Class clazz = Class.forName(Listener5.strings[slot]);
                Listener5.cache[slot] = clazz;
                return clazz;
            }
        }
        catch (Exception ex) {
            // Only the exception's toString is kept in the new message; the original cause is not
            // attached.
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }
    
    static {
        // Order matters: the arrays are allocated and filled before any resolver can run against
        // them.
        assertionsDisabled = !Listener5.class.desiredAssertionStatus();
        strings = new String[5];
        cache = new Object[5];
        initStrings();
    }
    
    /**
     * Slot 1 is already resolved to the primitive int class, so loadClass returns it without
     * forName; the other four slots hold String values, which the resolvers treat as unresolved.
     */
    private static void initStrings() {
        Listener5.cache[0] = "";
        Listener5.cache[1] = Integer.TYPE;
        Listener5.strings[1] = "java/lang/Integer";
        Listener5.cache[2] = "";
        Listener5.cache[3] = "";
        Listener5.cache[4] = "";
    }
    
    // Decodes the cached string of the slot held in the key's top bits, using an XOR key taken from the rest of the key.
    private static int decodeString(final long n) {
        // The bits from 46 up are the slot; a slot that is already decoded, or already resolved to
        // a non-String, returns at once.
        final int n2 = (int)(n >>> 46);
        if (Listener5.strings[n2] != null) {
            return n2;
        }
        final Object o = Listener5.cache[n2];
        if (!(o instanceof String)) {
            return n2;
        }
        int n3 = 0;
        // Bits 42 to 47 pick one of 64 offsets from this table; any other value cannot occur from
        // a six-bit mask, so the default serves only the last case.
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: {
                n3 = 37;
                break;
            }
            case 1: {
                n3 = 0;
                break;
            }
            case 2: {
                n3 = 22;
                break;
            }
            case 3: {
                n3 = 21;
                break;
            }
            case 4: {
                n3 = 47;
                break;
            }
            case 5: {
                n3 = 46;
                break;
            }
            case 6: {
                n3 = 7;
                break;
            }
            case 7: {
                n3 = 31;
                break;
            }
            case 8: {
                n3 = 16;
                break;
            }
            case 9: {
                n3 = 38;
                break;
            }
            case 10: {
                n3 = 18;
                break;
            }
            case 11: {
                n3 = 8;
                break;
            }
            case 12: {
                n3 = 1;
                break;
            }
            case 13: {
                n3 = 52;
                break;
            }
            case 14: {
                n3 = 56;
                break;
            }
            case 15: {
                n3 = 49;
                break;
            }
            case 16: {
                n3 = 59;
                break;
            }
            case 17: {
                n3 = 54;
                break;
            }
            case 18: {
                n3 = 33;
                break;
            }
            case 19: {
                n3 = 6;
                break;
            }
            case 20: {
                n3 = 10;
                break;
            }
            case 21: {
                n3 = 39;
                break;
            }
            case 22: {
                n3 = 3;
                break;
            }
            case 23: {
                n3 = 61;
                break;
            }
            case 24: {
                n3 = 36;
                break;
            }
            case 25: {
                n3 = 51;
                break;
            }
            case 26: {
                n3 = 25;
                break;
            }
            case 27: {
                n3 = 32;
                break;
            }
            case 28: {
                n3 = 17;
                break;
            }
            case 29: {
                n3 = 63;
                break;
            }
            case 30: {
                n3 = 50;
                break;
            }
            case 31: {
                n3 = 53;
                break;
            }
            case 32: {
                n3 = 40;
                break;
            }
            case 33: {
                n3 = 62;
                break;
            }
            case 34: {
                n3 = 48;
                break;
            }
            case 35: {
                n3 = 35;
                break;
            }
            case 36: {
                n3 = 14;
                break;
            }
            case 37: {
                n3 = 28;
                break;
            }
            case 38: {
                n3 = 4;
                break;
            }
            case 39: {
                n3 = 29;
                break;
            }
            case 40: {
                n3 = 43;
                break;
            }
            case 41: {
                n3 = 9;
                break;
            }
            case 42: {
                n3 = 41;
                break;
            }
            case 43: {
                n3 = 26;
                break;
            }
            case 44: {
                n3 = 11;
                break;
            }
            case 45: {
                n3 = 2;
                break;
            }
            case 46: {
                n3 = 15;
                break;
            }
            case 47: {
                n3 = 60;
                break;
            }
            case 48: {
                n3 = 19;
                break;
            }
            case 49: {
                n3 = 42;
                break;
            }
            case 50: {
                n3 = 30;
                break;
            }
            case 51: {
                n3 = 45;
                break;
            }
            case 52: {
                n3 = 55;
                break;
            }
            case 53: {
                n3 = 58;
                break;
            }
            case 54: {
                n3 = 27;
                break;
            }
            case 55: {
                n3 = 23;
                break;
            }
            case 56: {
                n3 = 20;
                break;
            }
            case 57: {
                n3 = 13;
                break;
            }
            case 58: {
                n3 = 12;
                break;
            }
            case 59: {
                n3 = 24;
                break;
            }
            case 60: {
                n3 = 44;
                break;
            }
            case 61: {
                n3 = 5;
                break;
            }
            case 62: {
                n3 = 34;
                break;
            }
            default: {
                n3 = 57;
                break;
            }
        }
        final int n4 = n3;
        // Bits 0 to 41 are split into six 7-bit groups, highest group first, and the offset is
        // subtracted modulo 128: a group of 10 with an offset of 37 gives 10 - 37 + 128 = 101.
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            int n5 = (int)(n >>> 7 * (5 - i) & 0x7FL) - n4;
            if (n5 < 0) {
                n5 += 128;
            }
            array[i] = n5;
        }
        // Each character is XORed with the group values in turn, repeating every six; a zero value
        // ends the loop, so with values 5, 9 and then 0 only the first two characters change.
        final char[] charArray = ((String)o).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            final int n6 = array[j % array.length];
            if (n6 == 0) {
                break;
            }
            charArray[j] ^= (char)n6;
        }
        // The decoded text is stored, so later keys for the same slot return at the first check.
        Listener5.strings[n2] = new String(charArray);
        return n2;
    }
    
    /**
     * The handle for bootstrapCall lives in cell 0; a lookup failure is stored as a LinkageError,
     * so every later call rethrows that same error from get.
     */
    private static MethodHandle bootstrapMethodHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, (Object)MethodHandles.lookup().findStatic((Class)Listener5.class, "", bootstrapType0()), (LinkageError)null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(0, (Object)null, (LinkageError)CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, (Object)null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    /**
     * The generic cast is erased, so a checked throwable passes up without being declared; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T)t;
    }
    
    /**
     * The same caching as bootstrapMethodHandle, in cell 2, for the handle that bootstrapSite
     * uses.
     */
    private static MethodHandle bootstrapMethodHandle1() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, (Object)MethodHandles.lookup().findStatic((Class)Listener5.class, "", bootstrapType1()), (LinkageError)null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteLinkage = CallSiteLinkage.keep(2, (Object)null, (LinkageError)CallSiteLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, (Object)null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }
    
    /**
     * Cell 1 holds this label's CallSite, built once through bootstrapSite with the (int, long)
     * String type; the first call through it runs bootstrapCall, and later calls go straight to
     * the installed handle.
     */
    private static String stringSite0(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, (Object)CallSiteLinkage.site(bootstrapMethodHandle1(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Works like stringSite0 but keeps its call site in cell 3.
     */
    private static String stringSite1(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, (Object)CallSiteLinkage.site(bootstrapMethodHandle1(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Works like stringSite0 but keeps its call site in cell 4.
     */
    private static String stringSite2(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, (Object)CallSiteLinkage.site(bootstrapMethodHandle1(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Works like stringSite0 but keeps its call site in cell 5.
     */
    private static String stringSite3(final int n, final long n2) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, (Object)CallSiteLinkage.site(bootstrapMethodHandle1(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, (Object)null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Each instance holds either a linked value or the LinkageError that linking raised, stored in
     * one of six shared cells.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty cell and the cell is then read back, so threads
         * that link at the same time all get the first stored result.
         */
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
            final CallSiteLinkage x = new CallSiteLinkage(o, linkageError);
            CallSiteLinkage.cells.compareAndSet(n, null, x);
            return CallSiteLinkage.cells.get(n);
        }
        
        /**
         * A stored error is thrown again on every access, so one failed link fails every later use
         * of that cell the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * The bootstrap result must be a CallSite whose target type equals args[2]; Errors pass
         * through unchanged and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle h, final Object... args) {
            try {
                final Object invokeWithArguments = h.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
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
         * The handle needs at least two parameters with a Lookup first; its result is passed
         * through an identity handle for the class in args[2], which casts it to that class.
         */
        static Object constant(final MethodHandle h, final Object... args) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(h.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A cause that is already a LinkageError is returned as is; otherwise the matching error
         * type is built, with IncompatibleClassChangeError as the default, and the cause, or the
         * exception itself, is attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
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
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the label sites.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Six cells: 0 and 2 for the bootstrap handles, and 1, 3, 4 and 5 for the four label
            // sites.
            cells = new AtomicReferenceArray<CallSiteLinkage>(6);
        }
    }
}
