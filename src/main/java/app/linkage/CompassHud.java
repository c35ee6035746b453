/*
 * Draws a horizontal compass strip for the player's heading: the yaw is folded into 0..360 and
 * ticks and labels are drawn across a 140-degree window inside a clip area taken from the context.
 * The tick glyphs and labels are held in instance strings built in the constructor by decodeString
 * helpers, and each helper caches a call site in its own slot of a shared atomic array. The static
 * tables nameCache and resolvedCache hold one entry per slot: decodeIndex decodes an entry's text,
 * and resolveClass, resolveField and resolveMethod turn that text into reflective objects and
 * cache them in place. resolveHandle and invokeBootstrap turn those objects into method handles
 * and install them on a MutableCallSite, so the resolution runs once per site. The static block
 * must fill the tables before any lookup runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Width and height report zero, and the event, start and stop hooks do nothing; all of the work
 * happens on render and paint.
 */
public class CompassHud extends Component2 {
    /**
     * Glyph drawn at every multiple of 45 degrees.
     */
    private String majorTick;
    private String degreeSign;
    /**
     * Glyph drawn at multiples of 5 degrees that are not multiples of 45.
     */
    private String minorTick;
    /**
     * Drawn just above the centre of the strip, over the current heading.
     */
    private String headingLabel;
    /**
     * Supplies the origin of the strip, its width (getMaxExponent) and height (getThreshold), the
     * colour dimming and the canDraw flag that picks between two shadow styles.
     */
    private DynamicLinker2 context;

    public CompassHud(final DynamicLinker2 context) {
        // Each string comes from its own decodeString helper with its own index; all of them share
        // one key.
        this.headingLabel = decodeString0(4269, 342945145560728L);
        this.minorTick = decodeString2(4270, 342945145560728L);
        this.majorTick = decodeString3(4271, 342945145560728L);
        this.degreeSign = decodeString4(4272, 342945145560728L);
        this.context = context;
    }
    
    /**
     * Events are ignored, and nothing is set up on start or torn down on stop.
     */
    @Override
    public void onEvent(final CallSiteLinker callSiteLinker) {
    }
    
    @Override
    public void onStart() {
    }
    
    @Override
    public void onStop() {
    }

    /**
     * Zero size: the drawn area comes from the context, not from these values.
     */
    @Override
    public double getHeight() {
        return 0.0;
    }

    @Override
    public double getWidth() {
        return 0.0;
    }
    
    @Override
    public void render() {
        // paint and render both end in drawCompass, so a call to either draws one frame.
        this.drawCompass();
    }
    
    @Override
    public void paint() {
        this.render();
    }
    
    @Override
    public void register() {
        // Logs a decoded message when the component is registered.
        AppController.log(decodeString1(4281, 342945145560728L));
    }
    
    private void drawCompass() {
        // The clip starts 10 units above the context's y and is 10 units taller, so the heading
        // number at y - 8 and the label at y - 2.5 stay visible.
        GLColor.pushScissor(this.context.getX(), this.context.getY() - 10.0, this.context.getMaxExponent(), this.context.getThreshold() + 10.0);
        final float heading = this.currentHeading();
        // The window runs 70 degrees either side of the heading, so a heading of 90 covers 20 to
        // 160; it can go below 0 or above 360, and drawTicks wraps it.
        final float startAngle = heading - 70.0f;
        final float endAngle = heading + 70.0f;
        // The tick loop is bracketed by a push and a pop of the texture state, so state changes
        // made by the tick drawing end before the text is drawn.
        TextureDraw.pushState();
        double x = this.context.getX();
        // Steps of 0.2 with two ticks per step give 700 passes and 1400 ticks, and each tick
        // advances x by (width + 4) / 1400, so the ticks span width + 4 units.
        for (float startAngleTemp = startAngle; startAngleTemp < endAngle; startAngleTemp = (float)(startAngleTemp + 0.2)) {
            // Repeated float addition of 0.2 drifts, so the angle is cut to tenths, e.g. 20.1999
            // becomes 20.1; the int cast truncates toward zero, so -5.03 becomes -5.0.
            final float angleNumber = (int)(10.0F * startAngleTemp) / (float)10;
            // x moves on before the first draw, so the first tick sits one step to the right of
            // the context's x.
            final double finalX = x + (this.context.getMaxExponent() + 4.0) / 1400.0;
            this.drawTicks(finalX, angleNumber);
            final float angleNumber2 = angleNumber + 0.1F;
            x = finalX + (this.context.getMaxExponent() + 4.0) / 1400.0;
            this.drawTicks(x, angleNumber2);
        }
        TextureDraw.popState();
        // Centres the label on the middle of the strip, offset by the same 2.3 that the heading
        // number below uses.
        this.drawText(this.headingLabel, this.context.getX() - 5.0 + 2.3 + this.context.getMaxExponent() / 2.0, this.context.getY() - 2.5, this.context.getHighlightColor(), 0.5);
        // The heading is truncated, so 89.9 shows as 89.
        final String headingText = String.valueOf((int)heading);
        final TextRenderer headingCompassRenderer = AppController.current.getMonitor().getRenderer(0.8, false);
        // The number is centred by subtracting half its cached width, and light grey over a
        // translucent black outline keeps it readable on any background.
        headingCompassRenderer.drawTwoColorString(headingText, this.context.getX() + this.context.getMaxExponent() / 2.0 + 2.3 - headingCompassRenderer.getCachedStringWidth(headingText) / 2.0, this.context.getY() - 8.0, this.context.dimColor(new Color(230, 230, 230)), this.context.dimColor(new Color(0, 0, 0, 180)));
        GLColor.popScissor();
    }
    
    /**
     * Draws the glyph and label, if any, for one angle at position x; x moves the same for every
     * angle, even when nothing is drawn.
     */
    private void drawTicks(double x, float f) {
        // Window angles run from about -70 to 430; negatives are wrapped, so -70 becomes 290.
        if (f < 0.0F) {
            f = 360.0F + f;
        } else if (f > 359.0F) {
            // Values above 359 become 360 - f, and the absolute value below is what gets used, so
            // 370 gives -10 and then 10.
            f = 360.0F - f;
        }
        final float absDegrees = Math.abs(f);
        // Exact float remainders work here because angles arrive as tenths, and whole degrees such
        // as 45.0 are exact in float; 45.1 fails both tests and draws nothing.
        if (absDegrees % 45.0F == 0.0F) {
            // Without canDraw, a translucent black copy is drawn first at the same spot, so it
            // sits beneath the white glyph.
            if (!this.context.canDraw()) {
                RenderUtils.drawTextDouble(this.majorTick, (float)x, (float)this.context.getY() + this.context.getThreshold() / 2.0 - 6.0, 7.0, 10.0, this.context.dimColor(new Color(0, 0, 0, 100)));
            }
            RenderUtils.drawTextDouble(this.majorTick, (float)x, (float)this.context.getY() + this.context.getThreshold() / 2.0 - 6.0, 7.0, 10.0, this.context.dimColor(Color.WHITE));
        }
        else if (absDegrees % 5.0F == 0.0F) {
            if (!this.context.canDraw()) {
                RenderUtils.drawTextCentered(this.minorTick, (float)x, (float)(this.context.getY() + this.context.getThreshold() / 2.0 - 6.0), 7.0F, 8.0F, this.context.dimColor(new Color(0, 0, 0, 50)));
            }
            RenderUtils.drawTextCentered(this.minorTick, (float)x, (float)(this.context.getY() + this.context.getThreshold() / 2.0 - 6.0), 7.0F, 8.0F, this.context.dimColor(Color.WHITE));
        }
        // Label rules differ from the glyph rules: multiples of 45 get a cardinal name, and other
        // multiples of 15, such as 30 or 75, get their number in the palette's tick colour.
        if (absDegrees % 45.0F == 0.0F) {
            final String cardinal = this.cardinalName(absDegrees);
            // The null check covers any multiple of 45 that cardinalName does not list.
            if (cardinal != null) {
                // Labels are centred on x using the width measured by the 0.7 scale renderer; the
                // bold flag only takes effect when canDraw is true.
                this.drawLabel(cardinal, x - this.getRenderer(0.7).getCachedStringWidth(cardinal) / 2.0, this.context.getY() + this.context.getThreshold() / 2.0, this.context.dimColor(Color.WHITE), true);
            }
        }
        else if (absDegrees % 15.0F == 0.0F) {
            final String number = String.valueOf((int)absDegrees);
            this.drawLabel(number, x - this.getRenderer(0.7).getCachedStringWidth(number) / 2.0, this.context.getY() + this.context.getThreshold() / 2.0, this.context.dimColor(Palette.tickColor), false);
        }
    }
    
    /**
     * Only the eight exact multiples of 45 from 0 to 315 have names; any other value returns null,
     * which callers must check.
     */
    private String cardinalName(final float f) {
        try {
            if (f == 0.0F) {
                return decodeString5(4273, 342945145560728L);
            }
            if (f == 45.0f) {
                return decodeString6(4274, 342945145560728L);
            }
            if (f == 90.0f) {
                return decodeString7(4275, 342945145560728L);
            }
            if (f == 135.0f) {
                return decodeString8(4276, 342945145560728L);
            }
            if (f == 180.0f) {
                return decodeString9(4277, 342945145560728L);
            }
            if (f == 225.0f) {
                return decodeString10(4278, 342945145560728L);
            }
            if (f == 270.0f) {
                return decodeString11(4279, 342945145560728L);
            }
            if (f == 315.0f) {
                return decodeString12(4280, 342945145560728L);
            }
            return null;
        }
        catch(RenderException rm) {
            // unwrap returns the same exception, so a RenderException leaves with its identity and
            // stack unchanged.
            throw unwrap(rm);
        }
    }
    
    private float currentHeading() {
        // The float remainder keeps the sign of the yaw, giving a value in (-360, 360).
        final float f = Settings.getPlayer().getYaw() % 360.0F;
        float normal;
        // Folds into -180..180 and then adds 180, so the result lies in 0..360; a yaw of 200 gives
        // -160 and then 20, and a yaw of -450 gives -90 and then 90.
        if (f < -180.0F) {
            normal = f + 360.0F;
        }
        else {
            normal = f;
            if (normal > 180.0F) {
                normal -= 360.0F;
            }
        }
        return normal + 180.0F;
    }
    
    /**
     * Casts the doubles to float for TextureDraw; the colour is used as given, not dimmed.
     */
    private void drawText(final String s, final double x, final double y, final Color fg, final double scale) {
        TextureDraw.drawString(fg, (float)x, (float)y, s, (float)scale);
    }
    
    private void drawLabel(final String s, final double x, final double y, final Color fg, boolean bold) {
        // When canDraw is false the label is always bold, whatever the caller asked for.
        if (!this.context.canDraw()) {
            bold = true;
        }
        TextRenderer textRenderer;
        // Bold picks the two-argument renderer overload with false, and non-bold picks the
        // one-argument overload.
        if (bold) {
            textRenderer = AppController.current.getMonitor().getRenderer(0.7, false);
        }
        else {
            textRenderer = AppController.current.getMonitor().getRenderer(0.7);
        }
        try {
            // With canDraw the label uses its own colour over a faint shadow (alpha 30); otherwise
            // it uses fixed light grey over a stronger shadow (alpha 150).
            if (this.context.canDraw()) {
                textRenderer.drawTwoColorString(s, x, y, this.context.dimColor(fg), this.context.dimColor(new Color(0, 0, 0, 30)));
                return;
            }
        }
        catch(RenderException rm) {
            throw unwrap(rm);
        }
        textRenderer.drawTwoColorString(s, x, y, this.context.dimColor(new Color(230, 230, 230)), this.context.dimColor(new Color(0, 0, 0, 150)));
    }

    /**
     * Runs on the first call through a site made by makeCallSite: it resolves the target,
     * retargets the site so later calls go straight to that target, and then completes this first
     * call itself.
     */
    private static Object invokeBootstrap (final MethodHandles.Lookup callerStaticCaller, final MutableCallSite mutableSite, final String callerMethodName, final MethodType callerMethodType, final Object[] args) {
        try {
            // The last argument is always the long key that selects the table entry.
            final MethodHandle target = resolveHandle(callerStaticCaller, mutableSite, callerMethodName, callerMethodType, ((Long) args[args.length - 1]).longValue());
            mutableSite.setTarget(MethodHandles.explicitCastArguments(target, callerMethodType));
            // The collected arguments are spread back out to match the target's arity, with the
            // trailing key included, because resolveHandle's handle still accepts it and drops it.
            return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable caught) {
            // Throwables, checked ones included, leave unwrapped through rethrow.
            throw rethrow(caught);
        }
    }
    /**
     * Fills the tables before any lookup. A String in resolvedCache marks a slot that has not been
     * resolved yet.
     */
    private static void initTables ()
    {
{
Object[] resolvedTmp = resolvedCache;
resolvedTmp[0] = "";
// Slot 1 holds the primitive int class already, and its nameCache entry is set, so decodeIndex
// returns at once and resolveClass hands back the class without a lookup.
resolvedTmp[1] = Integer.TYPE;
nameCache[1] = "java/lang/Integer";
resolvedTmp[2] = "";
resolvedTmp[3] = "";
resolvedTmp[4] = "";
}
    }
    /**
     * The decoded entry has three parts split by backspace characters: the owner's class key in
     * base 36, the field name, and the field type's class key in base 36; the result replaces the
     * text in resolvedCache.
     */
    private static Field resolveField (final long callerOffset)
    {
        int idx = decodeIndex(callerOffset);
        Object res = resolvedCache[idx];
        if (res instanceof String)
        { String tmp = nameCache[idx];
int start = 0;
// Arguments are evaluated left to right, so the substring ends at the first separator, start then
// moves to it, and ++start steps past it on the next line.
Class<?> owner = resolveClass(Long.parseLong(tmp.substring(start, start = tmp.indexOf('\b', start)), Character.MAX_RADIX));
String fn = tmp.substring(++start, start = tmp.indexOf('\b', start));
Class<?> ft = resolveClass(Long.parseLong(tmp.substring(++start), Character.MAX_RADIX));
Class<?> searchType = owner;
// Checks, in order, the current class's declared fields, then its interfaces depth-first, then
// moves to the superclass, so the nearest declaration wins.
do {
Field fld = findDeclaredField(searchType, fn, ft);
if (fld != null)
{
resolvedCache[idx] = fld;
return fld;
}
Class<?>[] interfaces = searchType.getInterfaces();
if (interfaces != null)
{
for (int i = 0; i < interfaces.length; i++)
{
fld = findFieldInHierarchy(interfaces[i], fn, ft);
if (fld != null)
{
resolvedCache[idx] = fld;
return fld;
}
}
}
if (!searchType.getName().equals("java.lang.Object"))
{
searchType = searchType.getSuperclass();
// A null superclass, as for an interface, continues the search from the class a fixed key resolves
// to, which resolveClass may have to load.
if (searchType == null)
{
searchType = resolveClass(239015792557575L);
}
}
else
{
// Reaching Object with no match ends the search with a RuntimeException naming the owner, type and
// field.
StringBuffer err = new StringBuffer();
err.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(ft.getName()).append(' ').append(fn);
throw new RuntimeException(err.toString());
}
} while (true);}
        // Later calls return the cached Field without parsing again.
        return (Field)(res);
    }
    /**
     * Depth-first search over the type and its superinterfaces, returning the first field with
     * matching name and type, or null.
     */
    private static Field findFieldInHierarchy (Class<?> type, String name, Class<?> fieldType)
    {
        Field res = findDeclaredField(type, name, fieldType);
        if (res != null)
        {
            return res;
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                res = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (res != null)
                {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first search as findFieldInHierarchy, but for methods with an exact signature.
     */
    private static Method findMethodInHierarchy (Class<?> type, String name, Class<?> returnType, int parLength, Class<?>[] nextPars)
    {
        Method res = findDeclaredMethod(type, name, returnType, parLength, nextPars);
        if (res != null)
        {
            return res;
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null)
        {
            for (int i = 0; i < interfaces.length; i++)
            {
                res = findMethodInHierarchy(interfaces[i], name, returnType, parLength, nextPars);
                if (res != null)
                {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Returns its argument unchanged.
     */
    private static RenderException unwrap (final RenderException inner) {
        return inner;
    }

    /**
     * Matching needs the exact name, the identical return type and the identical type for each
     * parameter; a subtype or a boxed type does not match, and nPars must have at least nArgs
     * entries.
     */
    private static Method findDeclaredMethod (Class<?> type, String methodName, Class<?> returnType, int nArgs, Class<?>[] nPars)
    {

        Method[] methods = type.getDeclaredMethods();
        for (Method m : methods)
        {
            if (m.getName().equals(methodName) && m.getReturnType() == returnType)
            {
                Class[] pars = m.getParameterTypes();
                if (pars.length == nArgs)
                {
                    boolean matches = true;
                    for (int i = 0; i < nArgs; i++)
                    {
                        if (!(pars[i] == nPars[i]))
                        {
                            matches = false;
                            break;
                        }
                    }
                    if (matches)
                    {
                        return m;
                    }
                }
            }
        }
        return null;
    }
    /**
     * The decoded entry is owner, name, then each type key closed by a separator; e.g. owner,
     * name, A, B and R with closing separators gives two parameters A and B and the return type R.
     */
    private static Method resolveMethod (final long callerOffset)
    {
        int idx = decodeIndex(callerOffset);
        Object res = resolvedCache[idx];
        if (res instanceof String)
        { String tmp = nameCache[idx];
int start = 0;
Class<?> owner = resolveClass(Long.parseLong(tmp.substring(start, start = tmp.indexOf('\b', start)), Character.MAX_RADIX));
String mn = tmp.substring(++start, start = tmp.indexOf('\b', start));
Class<?> rt = null;
int i = -1;
int end = start;
// Counts the separators after the name: with three type keys i ends at 3, so upto is 2 parameters.
do {
i++;
} while ((end = tmp.indexOf('\b', ++end)) > -1);
Class[] pars = new Class[i - 1];
int upto = i - 1;
start++;
// The last type in the list is the return type, the ones before it are the parameters.
for (i = 0; i < upto + 1; i++)
{
end = tmp.indexOf('\b', start);
rt = resolveClass(Long.parseLong(tmp.substring(start, end), Character.MAX_RADIX));
if (i < upto)
{
pars[i] = rt;
}
start = end + 1;
}
Class<?> searchType = owner;
// First pass: declared methods along the superclass chain only; it stops at Object or at a null
// superclass without throwing.
do {
Method mthd = findDeclaredMethod(searchType, mn, rt, upto, pars);
if (mthd != null)
{
resolvedCache[idx] = mthd;
return mthd;
}
if (!searchType.getName().equals("java.lang.Object"))
{
searchType = searchType.getSuperclass();
if (searchType == null)
{
// The class this key resolves to is loaded but the result is not used; the loop then stops.
resolveClass(239015792557575L);
break;
}
}
else
{
break;
}
} while (true);
// Second pass: the interfaces of each class in the chain, searched depth-first; only this pass
// throws when it reaches Object.
searchType = owner;
do {
Class<?>[] interfaces = searchType.getInterfaces();
if (interfaces != null)
{
for (i = 0; i < interfaces.length; i++)
{
Method m = findMethodInHierarchy(interfaces[i], mn, rt, upto, pars);
if (m != null)
{
resolvedCache[idx] = m;
return m;
}
}
}
if (!searchType.getName().equals("java.lang.Object"))
{
searchType = searchType.getSuperclass();
if (searchType == null)
{
searchType = resolveClass(239015792557575L);
}
}
else
{
// The message lists the owner, return type, name and parameter types, e.g. "NoSuchMethodException
// in Foo int bar(long, int)" for an owner named Foo.
StringBuffer err = new StringBuffer();
err.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rt.getName()).append(' ').append(mn);
err.append('(');
for (i = 0; i < upto; i++)
{
err.append(pars[i].getName());
if (i + 1 < upto)
{
err.append(", ");
}
}
err.append(')');
throw new RuntimeException(err.toString());
}
} while (true);}
        return (Method)(res);
    }

    /**
     * Loads the class named by the decoded entry through Class.forName and caches the Class in
     * place of the text; any failure becomes a RuntimeException that carries only the message of
     * the original.
     */
    private static Class<?> resolveClass (final long callerOffset)
    {
        int idx = decodeIndex(callerOffset);
        Object res = resolvedCache[idx];
        try
        {
            if (res instanceof String)
            {
                res = Class.forName(nameCache[idx]);
                resolvedCache[idx] = res;
                return (Class<?>)res;
            }
        }

        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>)res;
    }
    // Decodes the table entry selected by the key on first use and returns its index.
    private static int decodeIndex (final long callerOffset)
    {
        // The top 18 bits give the index, which must be below 5 for these tables.
        int idx = (int)(callerOffset >>> 46);
        // A non-null name means the slot has been decoded already.
        if (nameCache[idx] != null)
        {
            return idx;
        }
        Object res = resolvedCache[idx];
        if (res instanceof String)
        {
            int offsetStart;
            // The next 6 bits select an offset below 64 from the fixed table.
            int offset = (int)((callerOffset >>> 42) & 0x3F);
            switch (offset)
            {
            case 0: offsetStart = 40; break;
            case 1: offsetStart = 6; break;
            case 2: offsetStart = 11; break;
            case 3: offsetStart = 30; break;
            case 4: offsetStart = 43; break;
            case 5: offsetStart = 63; break;
            case 6: offsetStart = 39; break;
            case 7: offsetStart = 55; break;
            case 8: offsetStart = 21; break;
            case 9: offsetStart = 57; break;
            case 10: offsetStart = 53; break;
            case 11: offsetStart = 59; break;
            case 12: offsetStart = 42; break;
            case 13: offsetStart = 35; break;
            case 14: offsetStart = 31; break;
            case 15: offsetStart = 12; break;
            case 16: offsetStart = 48; break;
            case 17: offsetStart = 47; break;
            case 18: offsetStart = 17; break;
            case 19: offsetStart = 61; break;
            case 20: offsetStart = 38; break;
            case 21: offsetStart = 7; break;
            case 22: offsetStart = 13; break;
            case 23: offsetStart = 18; break;
            case 24: offsetStart = 27; break;
            case 25: offsetStart = 52; break;
            case 26: offsetStart = 33; break;
            case 27: offsetStart = 5; break;
            case 28: offsetStart = 1; break;
            case 29: offsetStart = 50; break;
            case 30: offsetStart = 15; break;
            case 31: offsetStart = 45; break;
            case 32: offsetStart = 37; break;
            case 33: offsetStart = 58; break;
            case 34: offsetStart = 41; break;
            case 35: offsetStart = 49; break;
            case 36: offsetStart = 25; break;
            case 37: offsetStart = 14; break;
            case 38: offsetStart = 32; break;
            case 39: offsetStart = 44; break;
            case 40: offsetStart = 56; break;
            case 41: offsetStart = 24; break;
            case 42: offsetStart = 60; break;
            case 43: offsetStart = 9; break;
            case 44: offsetStart = 3; break;
            case 45: offsetStart = 26; break;
            case 46: offsetStart = 62; break;
            case 47: offsetStart = 4; break;
            case 48: offsetStart = 20; break;
            case 49: offsetStart = 34; break;
            case 50: offsetStart = 8; break;
            case 51: offsetStart = 29; break;
            case 52: offsetStart = 10; break;
            case 53: offsetStart = 0; break;
            case 54: offsetStart = 22; break;
            case 55: offsetStart = 16; break;
            case 56: offsetStart = 54; break;
            case 57: offsetStart = 19; break;
            case 58: offsetStart = 2; break;
            case 59: offsetStart = 28; break;
            case 60: offsetStart = 23; break;
            case 61: offsetStart = 36; break;
            case 62: offsetStart = 46; break;
            default: offsetStart = 51; break;
            }
            int len = 6;
            int[] eor = new int[len];
            // The low 42 bits hold six 7-bit values, highest first; each one has the offset
            // subtracted modulo 128, so 100 with offset 40 gives 60, and 10 with offset 40 gives
            // 98.
            for (int i = 0; i < len; i++)
            {
                int data = (int)((callerOffset >>> (7 * (5 - i))) & 0x7F);
                data -= offsetStart;
                if (data < 0)
                {
                    data += 128;
                }
                eor[i] = data;
            }
            char[] tmp = ((String)res).toCharArray();
            // XORs the characters with the six values in turn, so character 7 uses value 1; a zero
            // value stops the pass and leaves the remaining characters as they are.
            for (int i = 0; i < tmp.length; i++)
            {
                int ceor;
                if ((ceor = eor[i % eor.length]) == 0)
                {
                    break;
                }
                tmp[i] ^= ceor;
            }
            // Only the name is stored; resolvedCache keeps its String marker until one of the
            // resolve methods replaces it.
            nameCache[idx] = new String(tmp);
            return idx;
        }
        // A slot already holding a resolved object returns its index without decoding, and its
        // name stays null.
        return idx;
    }
    /**
     * Returns the first declared field whose name matches and whose type is the identical class,
     * or null.
     */
    private static Field findDeclaredField (Class<?> type, String fieldName, Class<?> fieldType)
    {

        Field[] fields = type.getDeclaredFields();
        for (Field f : fields)
        {
            if (f.getName().equals(fieldName) && f.getType() == fieldType)
            {
                return f;
            }
        }
        return null;
    }
    /**
     * Both tables have five slots, matched by index; indices 5 and above throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] nameCache = new String[5];
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Static initialisers run in textual order, so both arrays exist before initTables writes to
     * them.
     */
    static
    {
        initTables();
    }
    /**
     * The cast is erased, so any throwable, checked or not, is thrown undeclared; the return type
     * only lets callers write throw rethrow(x), and the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow (final Throwable caught) throws T {
        throw (T) caught;
    }
    /**
     * The first character of the call-site name picks the handle kind: four characters select
     * instance or static field getters and setters, 't' a virtual method, 'G' a static method, and
     * any other character a special call with the owner as the caller.
     */
    private static MethodHandle resolveHandle (final MethodHandles.Lookup callerStaticCaller, final MutableCallSite mutableSite, final String callerMethodName, final MethodType callerMethodType, final long callerOffset)
    {
        char firstChar = callerMethodName.charAt(0);
        Field field = null;
        Method mthd = null;
        MethodHandle target;
        try
        {
            if (firstChar == 'ù' || firstChar == 'Q' || firstChar == '£' || firstChar == 'ð')
            {
                field = resolveField(callerOffset);
                Class<?> caller = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (firstChar == 'ù')
                {
target = callerStaticCaller.findGetter(caller, name, type);
                }
                else if (firstChar == 'Q')
                {
target = callerStaticCaller.findSetter(caller, name, type);
                }
                else if (firstChar == '£')
                {
target = callerStaticCaller.findStaticGetter(caller, name, type);
                }
                else
                {
target = callerStaticCaller.findStaticSetter(caller, name, type);
                }
            }
            else
            {
                mthd = resolveMethod(callerOffset);
                Class<?> caller = mthd.getDeclaringClass();
                String name = mthd.getName();
                MethodType type = MethodType.methodType(mthd.getReturnType(), mthd.getParameterTypes());
                if (firstChar == 't')
                {
target = callerStaticCaller.findVirtual(caller, name, type);
                }
                else if (firstChar == 'G')
                {
target = callerStaticCaller.findStatic(caller, name, type);
                }
                else
                {
target = callerStaticCaller.findSpecial(caller, name, type, caller);
                }
            }
            // Adds a dropped long parameter in the last position, so the handle accepts the site's
            // trailing key and ignores it.
            return MethodHandles.dropArguments(target, callerMethodType.parameterCount() - 1, long.class);
        }
        catch (Exception e)
        {
            StringBuilder err = new StringBuilder();
            // The message names the field or method that was resolved, if any, so a failure shows
            // which member could not be bound.
            err.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (mthd != null ? mthd.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(err.toString());
        }
    }
    /**
     * Builds a site whose first target gathers all arguments into an Object[] and calls the
     * bootstrapInvoker handle with the lookup, the site, the name and the type placed in front.
     */
    private static CallSite makeCallSite (final MethodHandles.Lookup callerStaticCaller, final String callerMethodName, final MethodType callerMethodType)
    {
        MutableCallSite callSite = new MutableCallSite(callerMethodType);
        try
        {
            MethodHandle target = MethodHandles.insertArguments(bootstrapInvoker().asCollector(Object[].class, callerMethodType.parameterCount()), 0, callerStaticCaller, callSite, callerMethodName, callerMethodType);
            // explicitCastArguments adapts the Object result and the argument types to the site's
            // own type, as setTarget requires.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, callerMethodType));
        }
        catch (Exception e)
        {
            throw new RuntimeException("" + " : " + callerMethodName + " : " + callerMethodType.toString(), e);
        }
        return callSite;
    }
/**
 * Uses cell 0 of CallSiteLink.cells: the first call builds a call site of type (int, long) to
 * String and stores it, and a LinkageError is stored too, so every later call rethrows it.
 */
private static String decodeString0(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(0);
if (cache == null) {
try {
cache = CallSiteLink.keep(0, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(0, null, linkageError);
}
}
try {
// invokeExact needs the exact (int, long) to String type, which the String cast and the parameter
// types supply.
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}
/**
 * Looks up a static method of this class by the given name, typed by bootstrapSignature, and keeps
 * the handle in cell 1; a lookup failure is turned into a LinkageError and stored, so it is thrown
 * on every call.
 */
private static MethodHandle bootstrapFactory() {
CallSiteLink cache = CallSiteLink.cells.get(1);
if (cache == null) {
try {
cache = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(CompassHud.class, "", bootstrapSignature()), null);
} catch (ReflectiveOperationException reflectiveOperationException) {
cache = CallSiteLink.keep(1, null, CallSiteLink.failure(reflectiveOperationException));
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(1, null, linkageError);
}
}
return (MethodHandle)cache.get();
}
private static MethodType bootstrapSignature() {
Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, parameters);
}
/**
 * The (int, long) to String type every decodeString site must have; CallSiteLink.site checks it.
 */
private static MethodType decodeSignature() {
Class<?>[] parameters = {int.class, long.class};
return MethodType.methodType(String.class, parameters);
}
/**
 * Same pattern as decodeString0 on cell 2; each helper has its own cell, so each owns its own call
 * site.
 */
private static String decodeString1(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(2);
if (cache == null) {
try {
cache = CallSiteLink.keep(2, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(2, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}
/**
 * Same lookup-and-store pattern as bootstrapFactory, on cell 3, for a static method typed by
 * invokerSignature.
 */
private static MethodHandle bootstrapInvoker() {
CallSiteLink cache = CallSiteLink.cells.get(3);
if (cache == null) {
try {
cache = CallSiteLink.keep(3, MethodHandles.lookup().findStatic(CompassHud.class, "", invokerSignature()), null);
} catch (ReflectiveOperationException reflectiveOperationException) {
cache = CallSiteLink.keep(3, null, CallSiteLink.failure(reflectiveOperationException));
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(3, null, linkageError);
}
}
return (MethodHandle)cache.get();
}
/**
 * Has the same shape as invokeBootstrap's parameters and result, which is what makeCallSite's
 * collector passes.
 */
private static MethodType invokerSignature() {
Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
return MethodType.methodType(Object.class, parameters);
}
/**
 * Cell 4; decodeString3 to decodeString12 below use cells 5 to 14, so the 15 cells are used once
 * each.
 */
private static String decodeString2(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(4);
if (cache == null) {
try {
cache = CallSiteLink.keep(4, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(4, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString3(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(5);
if (cache == null) {
try {
cache = CallSiteLink.keep(5, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(5, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString4(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(6);
if (cache == null) {
try {
cache = CallSiteLink.keep(6, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(6, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString5(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(7);
if (cache == null) {
try {
cache = CallSiteLink.keep(7, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(7, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString6(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(8);
if (cache == null) {
try {
cache = CallSiteLink.keep(8, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(8, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString7(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(9);
if (cache == null) {
try {
cache = CallSiteLink.keep(9, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(9, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString8(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(10);
if (cache == null) {
try {
cache = CallSiteLink.keep(10, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(10, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString9(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(11);
if (cache == null) {
try {
cache = CallSiteLink.keep(11, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(11, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString10(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(12);
if (cache == null) {
try {
cache = CallSiteLink.keep(12, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(12, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString11(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(13);
if (cache == null) {
try {
cache = CallSiteLink.keep(13, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(13, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}private static String decodeString12(final int idx, long key) {
CallSiteLink cache = CallSiteLink.cells.get(14);
if (cache == null) {
try {
cache = CallSiteLink.keep(14, CallSiteLink.site(bootstrapFactory(), MethodHandles.lookup(), "", decodeSignature()), null);
} catch (LinkageError linkageError) {
cache = CallSiteLink.keep(14, null, linkageError);
}
}
try {
return (String)((CallSite)cache.get()).getTarget().invokeExact(idx, key);
} catch (Throwable m) {
throw CallSiteLink.<RuntimeException>pass(m);
}
}
/**
 * An immutable result holding either a value or the LinkageError met while producing it.
 */
private static final class CallSiteLink {
final Object value;
final LinkageError error;
CallSiteLink(final Object value, final LinkageError error) {
this.value = value;
this.error = error;
}
/**
 * One slot per lazily built handle or site; a slot stays null until first use.
 */
static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<CallSiteLink>(15);
static CallSiteLink keep(final int cell, final Object value, final LinkageError error) {
// compareAndSet from null keeps the first result stored, so a thread that loses the race returns
// the winner's entry.
cells.compareAndSet(cell, null, new CallSiteLink(value, error));
return cells.get(cell);
}
Object get() {
// A stored error is thrown again on each access, so a failed link fails the same way every time.
if (this.error != null) {
throw this.error;
}
return this.value;
}
static Object constant(final MethodHandle factory, final Object... arguments) {
try {
// The factory must take at least two parameters with a Lookup first; arguments[2] must be a Class,
// and the identity handle's invoke casts the result to it.
if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class)
throw new BootstrapMethodError();
return MethodHandles.identity((Class)arguments[2]).invoke(factory.invokeWithArguments(arguments));
}
catch (Error error) {
throw error;
}
catch (Throwable caught) {
throw new BootstrapMethodError(caught);
}
}
/**
 * Calls the factory with the given arguments, then checks that the result is a CallSite whose
 * target type equals arguments[2]; errors pass through and any other throwable becomes a
 * BootstrapMethodError.
 */
static Object site(final MethodHandle factory, final Object... arguments) {
try {
final Object result = factory.invokeWithArguments(arguments);
if (!(result instanceof CallSite))
throw new ClassCastException();
if (!((CallSite)result).getTarget().type().equals(arguments[2]))
throw new WrongMethodTypeException();
return result;
}
catch (Error error) {
throw error;
}
catch (Throwable caught) {
throw new BootstrapMethodError(caught);
}
}
/**
 * A LinkageError cause is returned as it is; otherwise the exception maps to IllegalAccessError,
 * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError as the default, and
 * keeps its cause or itself as the cause.
 */
static LinkageError failure(final ReflectiveOperationException exception) {
if (exception.getCause() instanceof LinkageError) {
return (LinkageError)exception.getCause();
}
LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
if (exception instanceof IllegalAccessException) result = new IllegalAccessError(exception.getMessage());
if (exception instanceof NoSuchMethodException) result = new NoSuchMethodError(exception.getMessage());
if (exception instanceof NoSuchFieldException) result = new NoSuchFieldError(exception.getMessage());
result.initCause(exception.getCause() == null ? exception : exception.getCause());
return result;
}
/**
 * Same unchecked rethrow as rethrow, used by the decodeString helpers.
 */
static <T extends Throwable> RuntimeException pass(final Throwable caught) throws T {
throw (T)caught;
}
}
}
