/*
 * Draws a panel showing the local player's rounded X, Y and Z, two heading arrows and a location
 * name. It uses a four-row detailed layout or a two-row compact one, picked by comparing a
 * setting's current value with a held object. onActivate draws the picked layout on each call, and
 * getWidth and getHeight report its size; the compact width comes from contentWidth, which is set
 * only while drawing. Label text comes from call sites cached in CallSiteLink cells. The static
 * names and resolved tables back a resolver that turns a long key into a Class, Field or Method
 * handle, installed in a MutableCallSite by bootstrap and dispatch.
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
 * Both layouts size themselves from the getters below. Rows are laid out as fractions of getHeight
 * and the detailed arrows are placed from getWidth, so the getters must agree with whichever
 * layout isNightMode selects.
 */
public class WeatherWidget extends SnapWidget {
    /**
     * Decoded text for each slot, parallel to resolved and indexed by the slot number that
     * decodeIndex reads from the key's top bits. A non-null entry means the slot is already
     * decoded, and decodeIndex returns early for it.
     */
    private static final String[] names;
    /**
     * Offset of the last compact-layout piece, written only at the end of drawCompactRows and read
     * by getWidth. It starts at 0.0, so before the first compact draw getWidth reports 12.0.
     */
    private double contentWidth;
    /**
     * Read from getSettings() when instance fields initialize, which happens after the SnapWidget
     * constructor has run with ReflectiveBridge10.class. Both mode checks treat a null value as
     * "not that mode".
     */
    private ReflectiveBridge10 state = (ReflectiveBridge10) getSettings();
    /**
     * Per-slot cache. A String entry marks the slot as unresolved; resolveClass, resolveField and
     * resolveMethod replace it with the Class, Field or Method they find, so later lookups of that
     * key skip reflection.
     */
    private static final Object[] resolved = new Object[5];

    static {
        // The names array must exist before initTables runs, because initTables writes names[1].
        names = new String[5];
        initTables();
    }

    public WeatherWidget() {
        super(ReflectiveBridge10.class);
    }

    /**
     * Compares by reference, not equals. The detailed layout is chosen only when the setting's
     * current value is the very object held in valueHolder.
     */
    private boolean isNightMode() {
        if (state == null) return false;
        return state.owner3.getValue() == state.valueHolder;
    }

    /**
     * Same reference test as isNightMode, but against nameHolder, and also false while state is
     * null.
     */
    private boolean isAlternateMode() {
        if (state == null) return false;
        return state.owner3.getValue() == state.nameHolder;
    }

    /**
     * True only for headings strictly between 0 and 180, so 0, 180 and 360 give false. Example:
     * yaw -90 gives heading 90, so the result is true.
     */
    private boolean isEastward() {
        float heading = getHeadingDegrees();
        return heading > 0.0f && heading < 180.0f;
    }

    /**
     * The range 90 to 270 (exclusive) overlaps isEastward between 90 and 180. For example, yaw -60
     * gives heading 120, and both arrows are active.
     */
    private boolean isWestward() {
        float heading = getHeadingDegrees();
        return heading > 90.0f && heading < 270.0f;
    }

    /**
     * Java's % keeps the sign of the dividend, so yaw % 360 lies in (-360, 360). The two
     * adjustments fold it into [-180, 180], and the final +180 shifts the result to [0, 360].
     * Example: yaw 270 becomes -90, giving heading 90; yaw -450 becomes -90 and also gives 90.
     */
    private float getHeadingDegrees() {
        float yaw = Settings.getPlayer().getYaw() % 360.0f;
        // Without this step, a remainder such as -300 would give a heading of -120. Adding 360
        // makes it 60, so the heading is 240.
        if (yaw < -180.0f) {
            yaw += 360.0f;
        }
        if (yaw > 180.0f) {
            yaw -= 360.0f;
        }
        return yaw + 180.0f;
    }

    /**
     * Draws four equal rows: X with the eastward arrow, then Y, then Z with the westward arrow,
     * then the location name in the accent color. Each value starts 2.5 past a measured label
     * width, and separators sit 1.5 below each row boundary.
     */
    private void drawDetailsRows() {
        TextRenderer tinyFont = AppController.current.getMonitor().getRenderer(0.7, true);
        TextRenderer largeFont = AppController.current.getMonitor().getRenderer(1.1, true);

        // At the detailed height of 90, each row is 22.5 tall and row centers fall at 11.25,
        // 33.75, 56.25 and 78.75.
        double rowH = getHeight() / 4.0d;
        double pad = 8.0d;

        // Alpha 51 out of 255 is 20 percent opacity, shared by all three separators.
        Color separatorColor = ColorUtil.withAlpha(Color.WHITE, 51);


        LocalPlayer player = Settings.getPlayer();
        // Math.round on a double is half-up and returns a long, which the cast narrows. For
        // example, 2.5 shows as 3 and -0.5 as 0.
        int playerX = (int) Math.round(player.getX());
        int playerY = (int) Math.round(player.getY());
        int playerZ = (int) Math.round(player.getZ());

        double labelX = getX() + pad;

        drawText(tinyFont, decodeString1(2673, 336257221550825L), labelX, getY() + rowH / 2.0, dimColor(Color.WHITE));
        // The value's x is the label x, plus the measured width of the string from decodeString2,
        // plus a 2.5 gap.
        double valX = labelX + tinyFont.getCachedStringWidth(decodeString2(2674, 336257221550825L)) + 2.5;
        // The value is drawn 2.5 above the label's y.
        drawText(largeFont, String.valueOf(playerX), valX, getY() + rowH / 2.0 - 2.5, dimColor(Color.WHITE));

        // The arrow sits 12 in from the right edge; at the detailed width of 70 that is getX() +
        // 58, where drawCompass centers its 8-by-8 box.
        double compassX = getX() + getWidth() - 12.0;
        drawCompass(compassX, getY() + rowH / 2.0 + 1.5, isEastward());

        drawText(tinyFont, decodeString3(2675, 336257221550825L), labelX, getY() + rowH + rowH / 2.0, dimColor(Color.WHITE));
        valX = labelX + tinyFont.getCachedStringWidth(decodeString4(2676, 336257221550825L)) + 2.5;
        drawText(largeFont, String.valueOf(playerY), valX, getY() + rowH + rowH / 2.0 - 2.5, dimColor(Color.WHITE));

        drawText(tinyFont, decodeString5(2677, 336257221550825L), labelX, getY() + rowH * 2.0 + rowH / 2.0, dimColor(Color.WHITE));
        valX = labelX + tinyFont.getCachedStringWidth(decodeString6(2678, 336257221550825L)) + 2.5;
        drawText(largeFont, String.valueOf(playerZ), valX, getY() + rowH * 2.0 + rowH / 2.0 - 2.5, dimColor(Color.WHITE));
        // Only the X and Z rows get an arrow; the Y row has none.
        drawCompass(compassX, getY() + rowH * 2.0 + rowH / 2.0, isWestward());

        // Separators start at the left padding and span getWidth() - 15, which is 55 in this
        // layout. They therefore end 7 short of the right edge.
        RenderUtils.drawHorizontalLine(getX() + pad, getY() + rowH + 1.5, getWidth() - 15.0, 1.0f, separatorColor);
        RenderUtils.drawHorizontalLine(getX() + pad, getY() + rowH * 2.0 + 1.5, getWidth() - 15.0, 1.0f, separatorColor);
        RenderUtils.drawHorizontalLine(getX() + pad, getY() + rowH * 3.0 + 1.5, getWidth() - 15.0, 1.0f, separatorColor);

        // The label and the name in the fourth row are both raised 2.5. The name starts 4.0 past
        // the measured label width.
        drawText(tinyFont, decodeString7(2679, 336257221550825L), labelX, getY() + rowH * 3.0 + rowH / 2.0 - 2.5, dimColor(Color.WHITE));
        drawText(tinyFont, getLocationName(), labelX + tinyFont.getCachedStringWidth(decodeString8(2680, 336257221550825L)) + 4.0, getY() + rowH * 3.0 + rowH / 2.0 - 2.5, dimColor(Palette.accent));
    }

    /**
     * The first row runs left to right from an offset of 10. It draws each axis label and value,
     * an arrow after X and after Z, and short vertical separators between axes. The final offset
     * is saved in contentWidth so getWidth can size the panel. The second row shows the location
     * name.
     */
    private void drawCompactRows() {
        TextRenderer tinyFont = AppController.current.getMonitor().getRenderer(0.75, true);
        TextRenderer largeFont = AppController.current.getMonitor().getRenderer(1.2, true);

        double colW = getWidth() / 3.0;
        // At the compact height of 35, each row is 17.5 tall.
        double rowH = getHeight() / 2.0;

        Color separatorColor = ColorUtil.withAlpha(Color.WHITE, 51);


        LocalPlayer player = Settings.getPlayer();
        int playerX = (int) Math.round(player.getX());
        int playerY = (int) Math.round(player.getY());
        int playerZ = (int) Math.round(player.getZ());

        // x is an offset from getX(). It advances after every piece, so the next piece starts
        // where the previous one ended.
        double x = 10.0;

        drawText(tinyFont, decodeString9(2681, 336257221550825L), getX() + x, getY() + rowH / 2.0 + 2.5, dimColor(Color.WHITE));
        x += tinyFont.getCachedStringWidth(decodeString10(2682, 336257221550825L)) + 2.5;

        drawText(largeFont, String.valueOf(playerX), getX() + x, getY() + rowH / 2.0, dimColor(Color.WHITE));
        // The advance is the measured width of one decoded string times the number of characters
        // in the value, plus 5, with a minimum of 22. Example: with a width of 6 and X = -123 (4
        // characters), 5 + 24 = 29. For X = 5, 5 + 6 = 11, so 22 is used instead.
        double nextX = x + Math.max(22.0, 5.0 + largeFont.getCachedStringWidth(decodeString11(2683, 336257221550825L)) * String.valueOf(playerX).length());
        x = nextX;

        // The arrow for the X axis is drawn at the advanced offset, 4.0 below the middle of the
        // row.
        drawCompass(getX() + x, getY() + rowH / 2.0 + 4.0, isEastward());

        // The layout leaves 10 past the arrow, then a separator of height 8, then another 10
        // before the Y label.
        x += 10.0;

        RenderUtils.drawVerticalLine((int) (getX() + x), (int) (getY() + rowH / 2.0), 8.0, 1.2f, separatorColor);
        x += 10.0;

        drawText(tinyFont, decodeString12(2684, 336257221550825L), getX() + x, getY() + rowH / 2.0 + 2.5, dimColor(Color.WHITE));
        x += tinyFont.getCachedStringWidth(decodeString13(2685, 336257221550825L)) + 2.5;

        drawText(largeFont, String.valueOf(playerY), getX() + x, getY() + rowH / 2.0, dimColor(Color.WHITE));
        // The Y value advances by the same rule as X, but no arrow follows it.
        nextX = x + Math.max(22.0, 5.0 + largeFont.getCachedStringWidth(decodeString14(2686, 336257221550825L)) * String.valueOf(playerY).length());
        x = nextX;

        RenderUtils.drawVerticalLine((int) (getX() + x), (int) (getY() + rowH / 2.0), 8.0, 1.2f, separatorColor);
        x += 10.0;

        drawText(tinyFont, decodeString15(2687, 336257221550825L), getX() + x, getY() + rowH / 2.0 + 2.5, dimColor(Color.WHITE));
        x += tinyFont.getCachedStringWidth(decodeString16(2688, 336257221550825L)) + 2.5;

        drawText(largeFont, String.valueOf(playerZ), getX() + x, getY() + rowH / 2.0, dimColor(Color.WHITE));
        nextX = x + Math.max(22.0, 5.0 + largeFont.getCachedStringWidth(decodeString17(2689, 336257221550825L)) * String.valueOf(playerZ).length());
        x = nextX;

        drawCompass(getX() + x, getY() + rowH / 2.0 + 4.0, isWestward());
        // contentWidth is saved before x is reset, so it holds the Z arrow's center offset.
        // getWidth adds 12 to it, which covers the arrow's half width of 4 plus a margin.
        contentWidth = x;

        // The second row restarts at an offset of 10, and the name follows the label width with no
        // added gap.
        x = 10.0;
        drawText(tinyFont, decodeString18(2690, 336257221550825L), getX() + x, getY() + rowH + rowH / 2.0 - 2.5, dimColor(Color.WHITE));
        x += tinyFont.getCachedStringWidth(decodeString19(2691, 336257221550825L));
        drawText(tinyFont, getLocationName(), getX() + x, getY() + rowH + rowH / 2.0 - 2.5, dimColor(Palette.accent));
    }

    /**
     * Uses floored coordinates, so -0.3 maps to -1, unlike the rounded values shown in the rows.
     * From GameVersion 35 onward, it returns the name of the world's block at those coordinates,
     * with 0 as the middle coordinate. Otherwise it goes through getChunk and the world wrapper,
     * returning an empty string if either is null.
     */
    private String getLocationName() {
        LocalPlayer player = Settings.getPlayer();
        int chunkX = (int) Math.floor(player.getX());
        int chunkZ = (int) Math.floor(player.getZ());
        if (GameVersion.current() >= 35) {
            return Settings.getWorld().getBlock(BlockPos.of(chunkX, 0, chunkZ)).getName();
        }

        TileLoader tileLoader = Settings.getWorld().getChunk(chunkX, chunkZ);
        NativeWrapper chunk = Settings.getWorld().getWrapper();
        if (tileLoader == null || chunk == null) {
            return "";
        }

        return tileLoader.loadTile(chunkX, chunkZ, Settings.getWorld().getWrapper()).getName();
    }

    /**
     * Draws an 8-by-8 outline centered on (cx, cy) with a triangle inside. When active, the apex
     * is at top + 2.5 and the base at top + 4.5, in upArrow. When inactive, the base is at top +
     * 3.0 and the apex at top + 5.0, in downArrow, so the triangle flips. Example with cx 100 and
     * cy 50: the box spans 96 to 104 by 46 to 54, and the active triangle is (97.8, 50.5), (100,
     * 48.5), (101.7, 50.5).
     */
    private void drawCompass(double cx, double cy, boolean active) {
        double half = 4.0;

        RenderUtils.drawRectOutlineDefault(
                cx - half,
                cy - half,
                half * 2.0,
                half * 2.0,
                dimColor(ColorUtil.withAlpha(Palette.panel, 145))
        );

        double px1;
        double py1;
        double px2;
        double py2;
        double px3;
        double py3;
        Color fillColor;

        if (active) {
            px1 = cx - half + 1.8;
            py1 = cy - half + 4.5;
            px2 = cx - half + 4.0;
            py2 = cy - half + 2.5;
            px3 = cx - half + 5.7;
            py3 = cy - half + 4.5;
            fillColor = Palette.upArrow;
        } else {
            px1 = cx - half + 1.8;
            py1 = cy - half + 3.0;
            px2 = cx - half + 5.7;
            py2 = cy - half + 3.0;
            px3 = cx - half + 4.0;
            py3 = cy - half + 5.0;
            fillColor = Palette.downArrow;
        }

        RenderUtils.drawTriangle(px1, py1, px2, py2, px3, py3, dimColor(fillColor));
    }

    /**
     * The cast truncates x toward zero, so 10.9 becomes 10 and -2.5 becomes -2. When canDraw() is
     * false, the two-color draw is used, with a secondary color from ARGB Integer.MIN_VALUE (black
     * at alpha 128); the main color is passed unchanged. Otherwise the text is drawn packed, and
     * color goes through dimColor again on top of any dimming by the caller.
     */
    private void drawText(TextRenderer renderer, String text, double x, double y, Color color) {
        double renderX = (int) x;
        if (!canDraw()) {
            renderer.drawTwoColorString(text, renderX, y, color, dimColor(new Color(Integer.MIN_VALUE, true)));
            return;
        }

        renderer.drawStringPacked(text, renderX, y, dimColor(color));
    }

    @Override
    public String getTitle() {
        // The title is decoded through the same call-site path as the labels, using cell 0.
        return decodeString0(2692, 336257221550825L);
    }

    @Override
    public double getWidth() {
        // Uses the same mode test as onActivate, so the reported size matches the drawn layout: 70
        // by 90 for details, and contentWidth + 12 by 35 otherwise.
        if (isNightMode()) {
            return 70.0;
        }
        return contentWidth + 12.0;
    }

    @Override
    public double getHeight() {
        if (isNightMode()) {
            return 90.0;
        }
        return 35.0;
    }

    @Override
    public void onActivate() {
        // The mode is read again on each call, so a settings change takes effect at the next call.
        // In compact mode, a width reported before this call still reflects the previous draw.
        if (isNightMode()) {
            drawDetailsRows();
            return;
        }

        drawCompactRows();
    }

    /**
     * Seeds both tables. Slots 0, 2, 3 and 4 get String entries, which mark them unresolved. Slot
     * 1 already holds the primitive int class and also has names[1] set, so decodeIndex returns at
     * once for it and resolveClass yields int.class without calling Class.forName.
     */
    private static void initTables() {
        Object[] resolved = WeatherWidget.resolved;
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Finds the slot from the key. A String entry leads to Class.forName on the decoded name, and
     * the loaded class replaces the entry. Any failure becomes a RuntimeException carrying only
     * the original exception's toString text.
     */
    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object entry = resolved[index];
        Class type;
        try {
            if (entry instanceof String) {
                type = Class.forName(names[index]);
                resolved[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) entry;
        return type;
    }

    /**
     * Searches the fields declared on owner first, then each superinterface recursively,
     * depth-first in getInterfaces order; superclasses are not visited. Returns null when no field
     * matches both the name and the exact type.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findField(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // Decrypts the name table entry selected by the key in place and returns its slot.
    private static int decodeIndex(long key) {
        // The top 18 bits pick the slot; for example, a key of 5L << 46 selects slot 5.
        int index = (int) (key >>> 46);
        // Each slot is decoded once, so repeat calls skip the work.
        if (names[index] != null) {
            return index;
        }
        Object entry = resolved[index];
        // Slots that already hold a resolved Class, Field or Method need no text.
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 select one of 64 offsets from this table. The only masked value without a
        // case, 63, takes the default branch.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                shift = 1;
                break;
            case 1:
                shift = 0;
                break;
            case 2:
                shift = 41;
                break;
            case 3:
                shift = 36;
                break;
            case 4:
                shift = 17;
                break;
            case 5:
                shift = 58;
                break;
            case 6:
                shift = 54;
                break;
            case 7:
                shift = 6;
                break;
            case 8:
                shift = 53;
                break;
            case 9:
                shift = 27;
                break;
            case 10:
                shift = 42;
                break;
            case 11:
                shift = 10;
                break;
            case 12:
                shift = 28;
                break;
            case 13:
                shift = 14;
                break;
            case 14:
                shift = 40;
                break;
            case 15:
                shift = 23;
                break;
            case 16:
                shift = 5;
                break;
            case 17:
                shift = 55;
                break;
            case 18:
                shift = 15;
                break;
            case 19:
                shift = 4;
                break;
            case 20:
                shift = 46;
                break;
            case 21:
                shift = 26;
                break;
            case 22:
                shift = 30;
                break;
            case 23:
                shift = 20;
                break;
            case 24:
                shift = 38;
                break;
            case 25:
                shift = 60;
                break;
            case 26:
                shift = 43;
                break;
            case 27:
                shift = 13;
                break;
            case 28:
                shift = 50;
                break;
            case 29:
                shift = 31;
                break;
            case 30:
                shift = 59;
                break;
            case 31:
                shift = 37;
                break;
            case 32:
                shift = 62;
                break;
            case 33:
                shift = 34;
                break;
            case 34:
                shift = 18;
                break;
            case 35:
                shift = 25;
                break;
            case 36:
                shift = 2;
                break;
            case 37:
                shift = 52;
                break;
            case 38:
                shift = 57;
                break;
            case 39:
                shift = 21;
                break;
            case 40:
                shift = 29;
                break;
            case 41:
                shift = 51;
                break;
            case 42:
                shift = 63;
                break;
            case 43:
                shift = 44;
                break;
            case 44:
                shift = 33;
                break;
            case 45:
                shift = 16;
                break;
            case 46:
                shift = 12;
                break;
            case 47:
                shift = 61;
                break;
            case 48:
                shift = 56;
                break;
            case 49:
                shift = 39;
                break;
            case 50:
                shift = 24;
                break;
            case 51:
                shift = 7;
                break;
            case 52:
                shift = 19;
                break;
            case 53:
                shift = 3;
                break;
            case 54:
                shift = 8;
                break;
            case 55:
                shift = 9;
                break;
            case 56:
                shift = 47;
                break;
            case 57:
                shift = 32;
                break;
            case 58:
                shift = 45;
                break;
            case 59:
                shift = 11;
                break;
            case 60:
                shift = 48;
                break;
            case 61:
                shift = 49;
                break;
            case 62:
                shift = 35;
                break;
            default:
                shift = 22;
                break;
        }
        int offset = shift;
        int[] keys = new int[6];
        // Splits the low 42 bits into six 7-bit groups, most significant first (i = 0 reads bits
        // 35 to 41), and subtracts the offset modulo 128. Example: a group of 5 with an offset of
        // 9 gives -4, which wraps to 124.
        for (int i = 0; i < 6; i++) {
            int part = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (part < 0) {
                part += 128;
            }
            keys[i] = part;
        }
        char[] chars = ((String) entry).toCharArray();
        // XORs each character with the six values in turn, so the seventh character reuses the
        // first value. A zero value ends the loop and leaves the remaining characters unchanged;
        // if the first value is zero, the text is copied as is.
        for (int i = 0; i < chars.length; i++) {
            int part = keys[i % keys.length];
            if (part == 0) {
                break;
            }
            chars[i] ^= part;
        }
        // The result is stored in names, not in resolved. The String entry in resolved stays as
        // the unresolved marker until a resolver replaces it.
        names[index] = new String(chars);
        return index;
    }

    // Resolves the member encoded in the key to a handle; the first character of the name selects the access kind.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00a2' && kind != 'F' && kind != '\u00e7' && kind != '\u00e5') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'J') {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == '\u00cf') {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    // The declaring class serves as the special caller. The lookup must have
                    // private access to that class, otherwise findSpecial throws and the catch
                    // below reports it.
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00a2') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 'F') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == '\u00e7') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // Inserts an ignored long parameter at the site type's last position. This lets the
            // handle accept the same arguments as the call site, whose last argument is the key.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // field and method record how far resolution got. If handle creation failed after
            // resolution, the message names the member.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * The descriptor is split on the character with code 8 into the owner key in base 36, the
     * field name, and the field type key in base 36. The search climbs the owner's class chain,
     * checking declared fields and then interfaces at each level, and caches the first match in
     * resolved. Reaching java.lang.Object without a match throws.
     */
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object entry = resolved[index];
        if (entry instanceof String) {
            String descriptor = names[index];
            int start = descriptor.indexOf(8);
            // Example: the prefix "1z" parses in base 36 as 1 * 36 + 35 = 71, and key 71 is then
            // resolved to the owner class.
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String fieldName = descriptor.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findField(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            resolved[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                // When getSuperclass() returns null, as for an interface or primitive, the search
                // continues in the class resolved from a fixed key.
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(216896672269634L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * The descriptor holds the owner key, the method name, then type keys, each followed by the
     * code-8 separator; all but the last type are parameters, and the last is the return type. The
     * first pass checks declared methods along the class chain. The second pass checks the
     * interfaces of the owner and of each superclass. The first match is cached in resolved; if
     * nothing matches, the method throws with the expected signature.
     */
    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object entry = resolved[index];
        if (entry instanceof String) {
            String descriptor = names[index];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String methodName = descriptor.substring(start, end);
            int typeCount = -1;
            int cursor = end;
            // Counts the separators after the one that ends the name. Example: with owner, name, A
            // and B each followed by a separator, typeCount is 2, giving one parameter A and
            // return type B.
            do {
                typeCount++;
                cursor++;
            } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
            int parameterCount;
            // One type gives zero parameters. If no type follows the name, typeCount is 0, the
            // size here is -1, and a NegativeArraySizeException is thrown.
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            // the last type read is the return type, the ones before it are the parameters
            Class returnType = null;
            int position = end + 1;
            for (int i = 0; i < typeCount; i++) {
                int separator = descriptor.indexOf(8, position);
                returnType = resolveClass(Long.parseLong(descriptor.substring(position, separator), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                position = separator + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass ends the class-chain pass.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(216896672269634L);
                    break;
                }
            }
            // Second pass: the interfaces of owner and then of each superclass, each searched
            // recursively through findMethod.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    // When the superclass is null, this pass moves on to the class resolved from
                    // the fixed key.
                    searched = resolveClass(216896672269634L);
                }
            }
            // The message lists the owner, return type, name and comma-separated parameter types,
            // for example "NoSuchMethodException in a.B int f(long, int)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    /**
     * Matches the name and the field type by identity. Only fields declared directly on owner are
     * checked, including private ones.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Runs the first call on a linked site; the last argument is the boxed long key. The resolved
     * handle, cast to the site's type, becomes the site's target, so later calls go straight to
     * the member. This first call is completed by spreading the argument array into the uncast
     * handle. Any Throwable, checked or not, propagates unchanged through sneakyThrow.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, descriptor, type, ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Checks the methods declared on owner, then each superinterface recursively; superclasses are
     * not visited. Returns null when nothing matches.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Requires the same name, an identical return type, the same parameter count, and identical
     * parameter types in order. The first method passing all checks is returned, in whatever order
     * getDeclaredMethods lists them.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The site's initial target gathers all call arguments into an Object[] and forwards them to
     * the handle from dispatchTarget, with the lookup, the site itself, the name and the type
     * bound in front. Binding the site lets that handle replace the target later.
     * explicitCastArguments adapts the Object return to the site's return type, and failures are
     * rethrown with the name and type in the message.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchTarget()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the throwable is rethrown unchanged while the compiler treats it
     * as unchecked. The RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lazily links cell 0. The first caller builds a call site of type (int, long) String through
     * bootstrapTarget and stores it; if linking throws a LinkageError, the error is stored instead
     * and every later call rethrows it. The site's current target is then invoked with exact (int,
     * long) types, and any throwable passes through unwrapped.
     */
    private static String decodeString0(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to this class's static method with the (Lookup, String, MethodType)
     * CallSite signature. Reflective failures are turned into LinkageErrors by failure and cached,
     * so later calls reuse the stored outcome instead of looking up again.
     */
    private static MethodHandle bootstrapTarget() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(WeatherWidget.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature: a lookup, a name and a type, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type shared by every string site; invokeExact in the decodeString methods must match it
     * exactly, so the casts there are required.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decodeString0, but with cell 2. Each decodeStringN for N of 1 or more owns
     * cell N + 1, so every site is linked independently.
     */
    private static String decodeString1(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString2(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString3(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString4(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString5(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString6(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(7, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString7(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(8, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString8(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(9, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString9(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(10, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString10(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(11, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString11(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(12, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString12(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(13, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString13(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(14, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString14(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(15, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString15(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(16, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString16(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(17, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString17(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(18, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString18(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(19, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 20 is the last string cell; cell 21 belongs to dispatchTarget.
     */
    private static String decodeString19(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(20, CallSiteLink.site(bootstrapTarget(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 21 caches the handle to the static method with dispatchType's signature, looked up and
     * cached in the same way as in bootstrapTarget.
     */
    private static MethodHandle dispatchTarget() {
        CallSiteLink linked = CallSiteLink.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(21, MethodHandles.lookup().findStatic(WeatherWidget.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(21, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(21, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Four leading values bound by bootstrap, then the array that collects the call's own
     * arguments, returning Object.
     */
    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Write-once cells, each holding either a linked value or the LinkageError from linking it.
     * The 22 slots are used as follows: 0 and 2 to 20 for string sites, 1 for the bootstrap
     * handle, and 21 for the dispatch handle.
     */
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored link wins. A thread that loses the race
         * receives the winner's link from the following get, so all callers share one outcome.
         */
        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored linking error on every access, so a failed link keeps failing the same
         * way instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors propagate as they are, and anything else is wrapped in
         * BootstrapMethodError, itself a LinkageError, which the callers then cache.
         */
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

        /**
         * Requires at least two bootstrap parameters with Lookup first, then invokes the
         * bootstrap. The result passes through an identity handle for the class in arguments[2],
         * which checks the value against that type and unboxes it for primitives.
         */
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

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * their Error counterparts, and anything else becomes an IncompatibleClassChangeError; the
         * new error's cause is the exception's own cause, or the exception itself if there is
         * none.
         */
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

        /**
         * Uses the same erased-cast rethrow as sneakyThrow, so checked exceptions from an invoked
         * target leave unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
