/*
 * Draws a clock widget in one of two layouts, and produces its display strings through lazily
 * linked call sites that resolve reflective members from packed keys. On every draw the widget
 * reads the current local time and date. onActivate picks the compact layout (drawDateAndWeekday)
 * when isPreview holds, and otherwise the round face with ticks and an hour hand; getWidth and
 * getHeight report the matching size. Each decodeTextN method links a call site once through
 * bootstrapHandle, caches it in its own CallSiteLinkage cell, and invokes it with an (int, long)
 * pair to get a string. A site built by bootstrap forwards its first call to a spread handle,
 * which uses the trailing long as a key into the shared lookupCache and lookupNames slots, builds
 * a field or method handle, relinks the site to it and then invokes it.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ClockFace extends SnapWidget {
    /**
     * Read from getSettings() during field initialisation, which runs after the
     * super(WatchSettings.class) call in the constructor. isPreview guards against null, but
     * getWidth and the text helpers dereference it directly.
     */
    private WatchSettings settings = (WatchSettings) getSettings();

    /**
     * Passes the settings class to SnapWidget; the settings field is initialised from
     * getSettings() as soon as this call returns.
     */
    public ClockFace() {
        super(WatchSettings.class);
    }

    @Override
    public String getTitle() {
        // The title is produced at runtime by decodeText0 from its constant pair, through
        // call-site cell 0.
        return decodeText0(5953, 300543626120030L);
    }

    @Override
    public void onActivate() {
        // The layout is chosen again on every activation, so a change to the pipeline setting
        // shows on the next call.
        if (isPreview()) {
            drawDateAndWeekday();
        } else {
            drawClockFace();
        }
    }

    @Override
    public double getHeight() {
        // The size must match the layout onActivate draws: 32 high for the compact layout and 65
        // for the round face.
        if (isPreview()) {
            return 32;
        }
        return 65;
    }

    @Override
    public double getWidth() {
        if (isPreview()) {
            // Compact width starts at 70 and grows with the optional parts drawDateAndWeekday
            // draws. With the date shown (sinkBinding true) and the period label shown
            // (sourceBinding false), the width is 70 + 24 + 12 = 106.
            double width = 70;
            if (settings.sinkBinding.getValue()) {
                width += 24;
            }
            if (!settings.sourceBinding.getValue()) {
                width += 12;
            }
            return width;
        }
        return 70;
    }

    private void drawClockFace() {
        // Right and bottom edges of the widget, used to anchor the minute and date texts to the
        // lower corners.
        final float maxX = (float) (getX() + getWidth());
        final float maxY = (float) (getY() + getHeight());

        // The larger font (2.8) draws the hour and minute digits. The smaller one (0.85) draws the
        // weekday, date and period label.
        TextRenderer hourFont = AppController.current.getMonitor().getFont(2.8, true);
        TextRenderer minuteFont = AppController.current.getMonitor().getFont(.85, true);
        drawTicks();

        final float centerX = (float) (getX() + getWidth() / 2);
        final float centerY = (float) (getY() + getHeight() / 2);
        // The hand angle in degrees is hour * 30 + minute / 2. It is turned into radians and
        // shifted back a quarter turn, so zero points along the negative y axis. For 3:30 that is
        // 90 + 15 = 105 degrees at length 26. In 24-hour mode, 15:30 gives 465 degrees, which sine
        // and cosine treat as 105.
        float lineEndX = (float) (centerX + 26 * Math.cos(Math.PI * (Integer.parseInt(getHourText()) * 30 + Float.parseFloat(getMinuteText()) / 2) / 180 - Math.PI / 2));
        float lineEndY = (float) (centerY + 26 * Math.sin(Math.PI * (Integer.parseInt(getHourText()) * 30 + Float.parseFloat(getMinuteText()) / 2) / 180 - Math.PI / 2));
        // The hand is drawn after the ticks and before the texts, so every text is painted over
        // it.
        RenderUtils.drawLine(centerX, centerY, lineEndX, lineEndY, 1.8f, dimColor(Palette.ACCENT));

        // Hour
        hourFont.drawString(getHourText(), getX() - hourFont.getStringWidth(getHourText()) + 28, getY() + 5, getHighlightColor());
        // minute
        hourFont.drawString(getMinuteText(), maxX - hourFont.getStringWidth(getMinuteText()) - 5, maxY - hourFont.getStringHeight(getMinuteText()) - 8, getHighlightColor());
        // weekday
        minuteFont.drawString(getDayName(), getX() + 10, maxY - minuteFont.getStringHeight(getDayName()) - 16, getHighlightColor());
        // date
        minuteFont.drawString(getDateText(false), getX() + 10, maxY - minuteFont.getStringHeight(getDateText(false)) - 8, getHighlightColor());
        // AM/PM
        if (!settings.sourceBinding.getValue()) {
            // The period label is drawn only in 12-hour mode, at the top right, with its right
            // edge 5 units in from the widget's right edge.
            minuteFont.drawString(getPeriodLabel(), maxX - minuteFont.getStringWidth(getPeriodLabel()) - 5, getY() + 5, getHighlightColor());
        }
    }

    private void drawDateAndWeekday() {
        // Both fonts are fetched on every draw. The 3.0 font draws the hour and minute; the 1.0
        // font draws the period label, date and weekday.
        TextRenderer lightFont = AppController.current.getMonitor().getFont(3.0, true);
        TextRenderer regularFont = AppController.current.getMonitor().getFont(1.0, true);

        // 1st row
        lightFont.drawString(getHourText(), getX() - lightFont.getStringWidth(getHourText()) + 25, getY() + 4, getHighlightColor());
        // :
        RenderUtils.drawFilledRect(getX() + 29, getY() + 17, 2, .5, getHighlightColor());
        // minute
        lightFont.drawString(getMinuteText(), getX() + 34, getY() + 4, getHighlightColor());
        // AM/PM
        double xLeft = getX() + 39;
        // In 12-hour mode the period label starts after the minute text, at x + 39 plus the minute
        // width; getWidth adds 12 for this case.
        if (!settings.sourceBinding.getValue()) {
            xLeft += lightFont.getStringWidth(getMinuteText());
            regularFont.drawString(getPeriodLabel(), xLeft, getY() + 18, getHighlightColor());
        }

        // date and weekday
        if (settings.sinkBinding.getValue()) {
            // The date is right-aligned 6 units in from the right edge, so a longer date pattern
            // grows to the left.
            double xRight = getX() + getWidth() - regularFont.getStringWidth(getDateText(true)) - 6;
            final String dateText = getDateText(true);
            double textWidth = regularFont.getStringWidth(dateText);
            final String dayText = getDayName().toLowerCase();
            // The weekday's right edge is set to the date's right edge (xRight + textWidth), so
            // both rows end flush even when their widths differ.
            double weekDayXRight = xRight + textWidth - regularFont.getStringWidth(dayText);
            regularFont.drawString(dateText, xRight, getY() + 7, getHighlightColor());
            regularFont.drawString(dayText, weekDayXRight, getY() + 15, getHighlightColor());
        }
    }

    // Tick marks every 15 degrees, leaving out positions 8-10, 14-16 and 20-22.
    private void drawTicks() {
        final float centerX = (float) (getX() + getWidth() / 2);
        final float centerY = (float) (getY() + getHeight() / 2);
        for (int i = 0; i < 24; i++) {
            if (!(i == 8 || i == 9 || i == 10 || i == 14 || i == 15 || i == 16 || i == 20 || i == 21 || i == 22)) {
                // Position i sits at i * 15 degrees on a radius of 25, one unit inside the hand
                // length. The skipped positions cover 120-150, 210-240 and 300-330 degrees.
                float x = (float) (centerX + 25 * Math.cos((Math.PI * (i * 15)) / 180 - Math.PI / 2)) - 1f;
                float y = (float) (centerY + 25 * Math.sin((Math.PI * (i * 15)) / 180 - Math.PI / 2));
                RenderUtils.drawFilledRect(x, y, .5, 1, getHighlightColor());
            }
        }
    }

    private boolean isPreview() {
        // A missing settings object counts as the round layout instead of throwing.
        if (settings == null) return false;
        // Preview mode holds when the label of the current pipeline value equals the text from
        // decodeText8, ignoring case.
        return settings.pipeline.getValue().getLabel().equalsIgnoreCase(decodeText8(5954, 300543626120030L));
    }

    private String getHourText() {
        int hour = LocalTime.now().getHour();
        // With sourceBinding false the hour is mapped to 12-hour form: 13-23 become 1-11, 0
        // becomes 12, and 12 stays 12.
        if (!settings.sourceBinding.getValue()) {
            if (hour > 12) {
                hour -= 12;
            }
            if (hour == 0) {
                hour = 12;
            }
        }
        String hourText = String.valueOf(hour);
        // Hours below 10 get the prefix returned by decodeText9. In 12-hour mode this never
        // applies to midnight, which has already become 12.
        if (hour < 10) {
            hourText = decodeText9(5949, 300543626120030L) + hourText;
        }
        return hourText;
    }

    private String getPeriodLabel() {
        // Reads the clock separately from getHourText and ignores the 12/24-hour setting. It
        // returns the decodeText1 label from hour 12 onward and the decodeText2 label for hours
        // 0-11; callers draw it only in 12-hour mode.
        int hour = LocalTime.now().getHour();
        if (hour >= 12) {
            return decodeText1(5951, 300543626120030L);
        }
        return decodeText2(5952, 300543626120030L);
    }

    private String getMinuteText() {
        int minute = LocalTime.now().getMinute();
        String minuteText = String.valueOf(minute);
        // Minutes 0-9 get the prefix from decodeText7; minutes 10-59 are returned as they are.
        if (minute < 10) {
            minuteText = decodeText7(5950, 300543626120030L) + minuteText;
        }
        return minuteText;
    }

    private String getDateText(boolean withSeparator) {
        final String timeZoneId = ZonedDateTime.now().getZone().getId();
        String timePattern;
        // The pattern depends on the default zone. If the zone ID contains the decodeText3 text,
        // decodeText4 supplies the pattern; otherwise decodeText5 does.
        if (timeZoneId != null && timeZoneId.contains(decodeText3(5945, 300543626120030L))) {
            timePattern = decodeText4(5946, 300543626120030L);
        } else {
            timePattern = decodeText5(5947, 300543626120030L);
        }
        if (!withSeparator) {
            // Without the separator flag, every occurrence of the decodeText6 text is removed from
            // the pattern before formatting. The round face uses this stripped form and the
            // compact layout uses the full one.
            timePattern = timePattern.replace(decodeText6(5948, 300543626120030L), "");
        }
        // The formatter is rebuilt on every call and applied to the current local date-time.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(timePattern));
    }

    private String getDayName() {
        // Short weekday name in the root locale, lowercased. drawDateAndWeekday lowercases it once
        // more, which changes nothing.
        return LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ROOT).toLowerCase();
    }
    /**
     * Five shared slots, addressed by the top bits of a key. Each starts as a String entry (slot 1
     * starts as a ready Class) and is replaced by the Class, Field or Method resolved from it, so
     * later lookups return that object directly.
     */
    private static final    Object[] lookupCache = new    Object[5];
    /**
     * Decoded text of each slot, filled by decodeEntry. A non-null name marks the slot as decoded,
     * so it is never decoded again.
     */
    private static final    String[] lookupNames = new    String[5];

    static {
        // Fills the slots during class initialisation, before any decode or resolve call can read
        // them.
        initCache();
    }

    // Decodes the packed entry selected by the key into lookupNames and returns its slot.
    private static int decodeEntry(long key) {
        // The slot index is the key shifted right by 46, so only keys whose top bits give 0-4
        // address a slot. Bits 42-47, which overlap the index bits, pick the shift below, and bits
        // 0-41 hold six 7-bit mask fields.
        int index = (int)(key >>> 46);
        int shift;
        // A slot that already has a name, or whose cache entry is no longer a String, is returned
        // without decoding.
        if ((lookupNames[index] != null) || !(lookupCache[index] instanceof String)) {
            return index;
        }
        // Each 6-bit selector value maps to one shift amount, with the default arm taking selector
        // 63.
        switch ((int)(key >>> 42 & 63)) {
        case 0:
            shift = 32;
            break;
        case 1:
            shift = 19;
            break;
        case 2:
            shift = 37;
            break;
        case 3:
            shift = 12;
            break;
        case 4:
            shift = 0;
            break;
        case 5:
            shift = 31;
            break;
        case 6:
            shift = 23;
            break;
        case 7:
            shift = 14;
            break;
        case 8:
            shift = 46;
            break;
        case 9:
            shift = 25;
            break;
        case 10:
            shift = 4;
            break;
        case 11:
            shift = 57;
            break;
        case 12:
            shift = 15;
            break;
        case 13:
            shift = 20;
            break;
        case 14:
            shift = 33;
            break;
        case 15:
            shift = 3;
            break;
        case 16:
            shift = 60;
            break;
        case 17:
            shift = 42;
            break;
        case 18:
            shift = 58;
            break;
        case 19:
            shift = 22;
            break;
        case 20:
            shift = 59;
            break;
        case 21:
            shift = 8;
            break;
        case 22:
            shift = 38;
            break;
        case 23:
            shift = 5;
            break;
        case 24:
            shift = 50;
            break;
        case 25:
            shift = 16;
            break;
        case 26:
            shift = 6;
            break;
        case 27:
            shift = 53;
            break;
        case 28:
            shift = 17;
            break;
        case 29:
            shift = 27;
            break;
        case 30:
            shift = 41;
            break;
        case 31:
            shift = 56;
            break;
        case 32:
            shift = 47;
            break;
        case 33:
            shift = 61;
            break;
        case 34:
            shift = 2;
            break;
        case 35:
            shift = 7;
            break;
        case 36:
            shift = 29;
            break;
        case 37:
            shift = 9;
            break;
        case 38:
            shift = 11;
            break;
        case 39:
            shift = 40;
            break;
        case 40:
            shift = 45;
            break;
        case 41:
            shift = 35;
            break;
        case 42:
            shift = 10;
            break;
        case 43:
            shift = 55;
            break;
        case 44:
            shift = 48;
            break;
        case 45:
            shift = 21;
            break;
        case 46:
            shift = 39;
            break;
        case 47:
            shift = 44;
            break;
        case 48:
            shift = 63;
            break;
        case 49:
            shift = 49;
            break;
        case 50:
            shift = 30;
            break;
        case 51:
            shift = 24;
            break;
        case 52:
            shift = 18;
            break;
        case 53:
            shift = 13;
            break;
        case 54:
            shift = 28;
            break;
        case 55:
            shift = 43;
            break;
        case 56:
            shift = 52;
            break;
        case 57:
            shift = 54;
            break;
        case 58:
            shift = 51;
            break;
        case 59:
            shift = 62;
            break;
        case 60:
            shift = 26;
            break;
        case 61:
            shift = 1;
            break;
        case 62:
            shift = 34;
            break;
        default:
            shift = 36;
        }
        int[] mask = new int[6];
        for (int i = 0; i < mask.length; i++) {
            // Mask fields are read most significant first (i = 0 takes bits 35-41), and the shift
            // is subtracted modulo 128. For example, a field of 5 with a shift of 12 gives -7,
            // which wraps to 121.
            int value = (int) (key >>> 7*(5 - i) & 127) - shift;
            mask[i] = value < 0 ? value + 128 : value;
        }
        char[] chars = ((String) lookupCache[index]).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The mask repeats every six characters and XORs each character in place. Decoding
            // stops at the first position whose mask is zero, leaving the rest of the text as
            // stored.
            if ((0 != mask[i%mask.length])) {
                chars[i] = (char)(chars[i] ^ mask[i%mask.length]);
            } else {
                break;
            }
        }
        // The decoded text is kept apart from the cache entry, which stays a String until a
        // resolve method replaces it with a resolved object.
        lookupNames[index] = new String(chars);
        return index;
    }
    /**
     * Resolves a field from a slot whose decoded text holds the owner class key, the field name
     * and the field type key, separated by '\b'. Both keys are base 36 and are themselves slot
     * keys resolved through resolveClass; the Field found replaces the text in lookupCache.
     */
    private static Field resolveField(long key) {
        int index = decodeEntry(key);
        Object cachedValue = lookupCache[index];
        if (cachedValue instanceof String) {
            String name = lookupNames[index];
            // The text has exactly two '\b' separators used here; the type key runs from after the
            // second one to the end.
            int i = name.indexOf('\b');
            Class clas = resolveClass(Long.parseLong(name.substring(0, i), 36));
            i++;
            int j = name.indexOf('\b', i);
            String fname = name.substring(i, j);
            j++;
            Class type = resolveClass(Long.parseLong(name.substring(j), 36));
            Class tmp = clas;
            // Walks upward from the owner. At each class it checks declared fields with the exact
            // name and type, then that class's interfaces recursively, and only then moves to the
            // superclass.
            while (true) {
                Field f = findField(tmp, fname, type);
                if (f != null) {
                    lookupCache[index] = f;
                    return f;
                }
                Class[] ic = tmp.getInterfaces();
                if (ic != null) {
                    for (int i2 = 0; i2 < ic.length; i2++) {
                        f = findFieldInInterfaces(ic[i2], fname, type);
                        if (f != null) {
                            lookupCache[index] = f;
                            return f;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, type and field name.
                if (tmp.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(clas.getName()).append(' ').append(type.getName()).append(' ').append(fname);
                    throw new RuntimeException(sb.toString());
                }
                tmp = tmp.getSuperclass();
                // A class with no superclass that is not Object continues the walk from the class
                // resolved from a fixed key.
                if (tmp == null) {
                    tmp = resolveClass(276897088713005L);
                }
            }
        }
        return (Field) cachedValue;
    }
    /**
     * Turns a slot's decoded text into a Class with Class.forName on first use and caches it. A
     * slot already holding a Class, such as slot 1 with int.class, is returned as is. Any loading
     * failure becomes a RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key);
        Object cachedValue = lookupCache[index];
        try {
            if (cachedValue instanceof String) {
                cachedValue = Class.forName((String) lookupNames[index]);
                lookupCache[index] = cachedValue;
                return (Class) cachedValue;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cachedValue;
    }
    /**
     * Only fields declared directly on the given class are checked, and the type must be the
     * identical Class, so a field of a subtype or an inherited field does not match here.
     */
    private static Field findField(Class clas, String name, Class type) {
        for (Field f : clas.getDeclaredFields()) {
            if (f.getName().equals(name)) {
                if (f.getType() != type) continue;
                return f;
            }
        }
        return (Field) null;
    }
    /**
     * Slot 1 is pre-resolved to int.class and given a name, which makes decodeEntry skip it; slots
     * 0, 2, 3 and 4 start as String entries.
     */
    private static void initCache() {
        lookupCache[0] =  "";
        lookupCache[1] = int.class;
        lookupNames[1] =  "java/lang/Integer";
        lookupCache[2] =  "";
        lookupCache[3] =  "";
        lookupCache[4] =  "";
    }
    /**
     * Depth-first search through an interface and its superinterfaces, returning the first exact
     * match or null.
     */
    private static Field findFieldInInterfaces(Class clas, String name, Class type) {
        Field f = findField(clas, name, type);
        if (f != null) {
            return f;
        }
        Class[] ic = clas.getInterfaces();
        if (ic != null) {
            for (int i = 0; i < ic.length; i++) {
                f = findFieldInInterfaces(ic[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return (Field) null;
    }
    // The decoded entry holds the owner class key, the method name, the parameter class keys and the return class key, each ended by '\b'.
    private static Method resolveMethod(long key) {
        // Resolves and caches the Method for a slot by splitting its decoded text into the owner
        // key, the method name and the class keys that follow.
        int index = decodeEntry(key);
        Object cachedValue = lookupCache[index];
        if (cachedValue instanceof String) {
            String name = (String) lookupNames[index];
            int i = name.indexOf('\b');
            Class clas = (Class) resolveClass(Long.parseLong(name.substring(0, i), 36));
            int j = name.indexOf('\b', i + 1);
            String mname = name.substring(i + 1, j);
            // Counts the separators after the name's terminator. For owner\bname\bA\bR\b the loop
            // ends with count 2, which gives one parameter (A) and the return type (R).
            int count = -1;
            do {
                ++count;
            } while ((j = name.indexOf('\b', j + 1)) > -1);
            // All keys but the last are parameters. Because the loop resolves every key into
            // retClass, the last one resolved is left there as the return type.
            int returnCount = count - 1;
            Class[] params = new Class[returnCount];
            Class retClass = null;
            int k = name.indexOf('\b', i + 1);
            for (int p = 0; p < count; p++) {
                int p_new = name.indexOf('\b', k + 1);
                retClass = (Class) resolveClass(Long.parseLong(name.substring(k + 1, p_new), 36));
                if (p < returnCount) {
                    params[p] = retClass;
                }
                k = p_new;
            }
            // The first pass checks declared methods on the owner and each superclass up to
            // Object, matching name, return type and exact parameter types.
            Class tmp = clas;
            Method m = null;
            do {
                m = findMethod(tmp, mname, retClass, returnCount, params);
                if (m != null) {
                    lookupCache[index] = m;
                    return m;
                }
                String tmpname = tmp.getName();
                if (tmpname.equals("java.lang.Object")) break;
                tmp = tmp.getSuperclass();
                if (tmp != null) continue;
                resolveClass(276897088713005L);
                break;
            } while (true);
            // Only when no class declares a match does a second pass search the interfaces of the
            // owner and of each superclass, depth first.
            tmp = clas;
            do {
                Class[] ic = tmp.getInterfaces();
                if (ic != null) {
                    for (int i3 = 0; i3 < ic.length; i3++) {
                        m = findMethodInInterfaces(ic[i3], mname, retClass, returnCount, params);
                        if (m == null) continue;
                        lookupCache[index] = m;
                        return m;
                    }
                }
                String tmpname = tmp.getName();
                if (tmpname.equals("java.lang.Object")) break;
                tmp = tmp.getSuperclass();
                if (tmp != null) continue;
                tmp = (Class) resolveClass(276897088713005L);
            } while (true);
            // With no match anywhere, the method throws a RuntimeException listing the owner,
            // return type, name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clas.getName()).append(' ').append(retClass.getName()).append(' ').append(mname).append('(');
            for (int i2 = 0; i2 < returnCount; i2++) {
                sb.append(params[i2].getName());
                if (i2 + 1 >= returnCount) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cachedValue;
    }
    /**
     * Exact match only: the return type and each parameter type must be the same Class, and the
     * count must equal paramCount. The first declared method that fits wins.
     */
    private static Method findMethod(Class clas, String name, Class returnType, int paramCount, Class[] params) {
        for (Method m : clas.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != returnType) continue;
            Class[] types = m.getParameterTypes();
            if (types.length != paramCount) continue;
            boolean same = true;
            for (int i = 0; i < paramCount; i++) {
                if (types[i] == params[i]) continue;
                same = false;
                break;
            }
            if (!same) continue;
            return m;
        }
        return (Method) null;
    }
    /**
     * The same depth-first interface search as findFieldInInterfaces, applied to methods.
     */
    private static Method findMethodInInterfaces(Class clas, String name, Class returnType, int paramCount, Class[] params) {
        Method m = findMethod(clas, name, returnType, paramCount, params);
        if (m != null) {
            return m;
        }
        Class[] ic = clas.getInterfaces();
        if (ic != null) {
            for (int i = 0; i < ic.length; i++) {
                m = findMethodInInterfaces(ic[i], name, returnType, paramCount, params);
                if (m != null) {
                    return m;
                }
            }
        }
        return (Method) null;
    }

    /**
     * Throws any Throwable without declaring it. The unchecked cast to T lets checked exceptions
     * past the compiler, and the RuntimeException return type lets callers write throw
     * rethrowUnchecked(e).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
    throws T
    {
        throw (T) t;
    }

    private static String decodeText0(int feid, long pokey) {
        // Cell 0 caches this method's call site. On an empty cell the site is linked through
        // CallSiteLinkage.site with the handle from bootstrapHandle and the (int, long) -> String
        // type. A LinkageError is stored instead of a site, so every later call rethrows it; when
        // threads race, the first stored entry wins.
        CallSiteLinkage lk = CallSiteLinkage.cells.get(0);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs exactly the (int, long) -> String shape, which the String cast and
            // the primitive arguments supply. The target is read on each call, so once the site is
            // relinked the new target is used.
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            // Any throwable, checked or not, is rethrown unchanged through pass.
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Looks up a static method of ClockFace with the three-argument signature from bootstrapType
     * and caches the handle in cell 1. A reflective failure is converted by failure and stored
     * like a LinkageError, so get() rethrows it on this and every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(1);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ClockFace.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                lk = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                lk = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) ((java.lang.invoke.MethodHandle) lk.get());
    }

    /**
     * (Lookup, String, MethodType) -> CallSite: the shape of bootstrap, which CallSiteLinkage.site
     * invokes with its three arguments.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] paramTypes = new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            String.class,
            java.lang.invoke.MethodType.class
        };
        return MethodType.methodType(java.lang.invoke.CallSite.class, paramTypes);
    }

    /**
     * (int, long) -> String: the type every decodeText call site must have. site() rejects a site
     * whose target type differs.
     */
    private static java.lang.invoke.MethodType stringCallType() {
        Class<?>[] paramTypes = new Class<?>[] {
            int.class,
            long.class
        };
        return java.lang.invoke.MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Same linking and invocation as decodeText0, using cell 2.
     */
    private static String decodeText1(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(2);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same as decodeText0, using cell 3.
     */
    private static String decodeText2(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(3);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same as decodeText0, using cell 4.
     */
    private static String decodeText3(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(4);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same as decodeText0, using cell 5.
     */
    private static String decodeText4(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(5);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same as decodeText0, using cell 6.
     */
    private static String decodeText5(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(6);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same as decodeText0, using cell 7.
     */
    private static String decodeText6(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(7);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(7, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cached in cell 8 like bootstrapHandle, but looks up a static method of ClockFace with the
     * five-argument signature from spreadCallType, which is the signature of bootstrapSpread.
     */
    private static MethodHandle spreadHandle() {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(8);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(ClockFace.class, "", spreadCallType()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                lk = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                lk = CallSiteLinkage.keep(8, null, ex);
            }
        }
        return (MethodHandle) ((java.lang.invoke.MethodHandle) lk.get());
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) -> Object. bootstrap binds the first
     * four arguments, and the array collects the call's own arguments.
     */
    private static java.lang.invoke.MethodType spreadCallType() {
        Class<?>[] paramTypes = new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            java.lang.invoke.MethodType.class,
            Object[].class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Same as decodeText0, using cell 9.
     */
    private static String decodeText7(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(9);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(9, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same as decodeText0, using cell 10.
     */
    private static String decodeText8(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(10);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(10, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same as decodeText0, using cell 11.
     */
    private static String decodeText9(int feid, long pokey) {
        CallSiteLinkage lk = CallSiteLinkage.cells.get(11);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError e) {
                lk = CallSiteLinkage.keep(11, null, e);
            }
        }

        try {
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(feid, pokey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        // The site's first target forwards to the spread handle. Lookup, site, name and type are
        // bound in front of it, and the call's t.parameterCount() arguments are gathered into an
        // Object[].
        MutableCallSite mc = new MutableCallSite(t);
        try {

            MethodHandle h = MethodHandles.insertArguments(
                spreadHandle().asCollector(Object[].class, t.parameterCount()), 0, l, mc, n, t
            );
            // explicitCastArguments adapts the Object-typed collector to t. It boxes primitives,
            // such as the int and long of a decodeText call, and casts or unboxes the Object
            // result.
            h = MethodHandles.explicitCastArguments(h, t);
            // The site is returned with this forwarding target; bootstrapSpread replaces it on the
            // first invocation.
            mc.setTarget(h);
            return mc;
        } catch (Exception e) {
            // Any failure while building the handle becomes a RuntimeException naming the
            // call-site name and type.
            throw new RuntimeException(""+" : "+n+" : "+t.toString(), e);
        }
    }

    /**
     * Runs on the first call through a site. It resolves the real handle, relinks the site to it,
     * then completes this call by spreading the collected arguments back out.
     */
    private static Object bootstrapSpread(MethodHandles.Lookup l, MutableCallSite mc, String n, MethodType t, Object[] rest) {
        try {
            MethodHandle h = null;
            // The last argument must be the boxed long key; for decodeText sites that is the pokey
            // value.
            long key = (Long) rest[rest.length - 1];
            h = resolveHandle(l, mc, n, t, key);
            // After setTarget, later calls go straight to the resolved handle, cast to t, instead
            // of passing through this method.
            mc.setTarget(MethodHandles.explicitCastArguments(h, t));
            // The first call invokes the uncast handle with rest spread, so the key is passed as
            // the ignored trailing argument.
            return (Object) h.asSpreader(Object[].class, rest.length).invoke(rest);
        } catch (Throwable e) {
            // Failures are rethrown unchanged, checked ones included.
            throw (java.lang.RuntimeException) rethrowUnchecked(e);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mc, String n, MethodType t, long key) {
        char k = n.charAt(0);
        MethodHandle h = null;
        Method method = null;
        Field field = null;
        try {
            if ((k == 'b') || (k == 'Q') || (k == '\u00fb') || (k == '\u00db')) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fname = field.getName();
                Class ftype = field.getType();
                if (k == 'Q') {
                    h = lookup.findGetter(owner, fname, ftype);
                } else if (k == 'b') {
                    h = lookup.findSetter(owner, fname, ftype);
                } else if (k == '\u00fb') {
                    h = lookup.findStaticGetter(owner, fname, ftype);
                } else {
                    h = lookup.findStaticSetter(owner, fname, ftype);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (k == '\u00dc') {
                    h = lookup.findVirtual(owner, mname, mtype);
                } else {
                    if (k == 'Y') {
                        h = lookup.findStatic(owner, mname, mtype);
                    } else {
                        h = lookup.findSpecial(owner, mname, mtype, owner);
                    }
                }
            }
            // A long parameter is inserted at t's last position and ignored, so the handle accepts
            // the trailing key that every such call carries. For an (int, long) -> String site,
            // the member itself receives only the int.
            h = MethodHandles.dropArguments(h, t.parameterCount() - 1, long.class);
            return h;
        } catch (Exception e) {
            // Any exception becomes a RuntimeException naming the exception class, the member if
            // one was resolved, and the original message.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            if (field != null) {
                sb.append(field.toString());
            } else if (method != null) {
                sb.append(method.toString());
            } else {
                sb.append(" null ");
            }
            sb.append(" : ");
            String ess = e.toString();
            sb.append(ess);
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Holds one lazily linked value per cell, or the LinkageError that linking it raised.
     */
    private static final class CallSiteLinkage {
        /**
         * Twelve cells: 0, 2-7 and 9-11 hold decodeText call sites, 1 holds the bootstrap handle
         * and 8 the spread handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(12);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. When threads race, the first entry
            // wins and every caller gets back the stored entry, not its own.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on each access, so a failed link keeps failing and is
            // never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Invokes the bootstrap with lookup, name and type, then checks that the result is
                // a CallSite whose target type equals args[2]. Errors propagate unchanged, and
                // other throwables are wrapped in BootstrapMethodError.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw (BootstrapMethodError)(Object) new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke((Object) bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(java.lang.ReflectiveOperationException exception) {
            // Maps a reflective exception to a LinkageError. A LinkageError cause is returned as
            // is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
            // map to their Error counterparts and anything else to IncompatibleClassChangeError,
            // with the original cause, or the exception itself, attached.
            if (exception.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) (Object) exception.getCause();
            }
            IncompatibleClassChangeError newLinkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) newLinkageError = new IllegalAccessError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchMethodException) newLinkageError = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchFieldException) newLinkageError = new NoSuchFieldError(exception.getMessage());
            newLinkageError.initCause(exception.getCause()!=null?exception.getCause():exception);
            return (LinkageError) (Object) newLinkageError;
        }

        /**
         * The same unchecked rethrow as rethrowUnchecked; the decodeText methods use it so that
         * throw pass(e) ends each catch block.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable)
        throws T {
            throw (T) throwable;
        }
    }

}
