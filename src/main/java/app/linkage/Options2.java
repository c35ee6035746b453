/*
 * Positions a set of Component2 items around an anchor component. Each item is kept with its
 * parsed ItemSettings in an insertion-ordered map, and settings come from directive strings that
 * parseSettings splits and applyDirective applies one piece at a time. layout() first clears the
 * four side slots. It then walks the items in map order, placing them in rows and claiming the
 * top, bottom, left and right slots. After that it runs the column, stretch, stack, scale, shift
 * and center passes in a fixed order and records a snapshot rectangle and the largest extents. The
 * static members resolve strings, classes, fields and methods lazily through method-handle call
 * sites, decoding names into two five-slot tables on first use and caching each result per slot.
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
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Options2 implements Layout {

    /**
     * Lowercases the whole string, splits it on a separator supplied by stringSite0 (String.split
     * treats it as a regex), trims each piece and applies it to a fresh ItemSettings. A piece that
     * throws LoadException2 is reported through AppController.reportError and skipped, so one bad
     * directive does not stop later pieces from being applied. Other exceptions, such as
     * NumberFormatException from applyDirective's integer parsing, are not caught here and escape
     * to the caller.
     */
    public  ItemSettings parseSettings(String s){
        ItemSettings itemSettings = new ItemSettings();
        // Lowercasing before the split means applyDirective hashes and compares only lowercase
        // text, which its hashCode switch and equals checks run against.
        String [] params = s.toLowerCase().split(stringSite0(1191, 301077674535158L));
        for(String p : params)
            try {
                applyDirective(itemSettings,p.trim());
            } catch (LoadException2 loadException2) {
                AppController.reportError(loadException2);
            }
        return itemSettings;
    }

    /**
     * Per-slot cache shared by resolveClass, resolveField and resolveMethod. A String entry marks
     * a slot that is not yet resolved and holds the encoded name that decodeIndex reads. After
     * resolution the slot holds the Class, Field or Method object, which later calls return
     * directly.
     */
    private static final Object[] reflectCache = new Object[5];

    /**
     * Resolves the Field for a token and caches it in the token's slot. The decoded name has three
     * parts separated by backspace characters: a base-36 class token, the field name and a base-36
     * field-type token. The search looks at the class's own declared fields first, then each
     * direct interface (recursively through findFieldInTypes), then moves to the superclass, and
     * stops after java.lang.Object. Only a field whose name and type both match is accepted. When
     * nothing matches, it throws a RuntimeException naming the class, type and field.
     */
    private static Field resolveField(long callSiteToken) {
        int idx = decodeIndex(callSiteToken);
        Object entry = reflectCache[idx];
        if (entry instanceof String) {
            String packed = reflectNames[idx];
            int delim = packed.indexOf('\b');
            // Long.parseLong with radix 36 reads digits 0-9 and letters a-z, so "z" gives 35 and
            // "10" gives 36. Each class token here is itself resolved through resolveClass, which
            // may decode another slot.
            long cref = Long.parseLong(packed.substring(0, delim), 36);
            Class<?> originalClass = resolveClass(cref);
            // The pre-increment moves past the first separator, so the name runs from just after
            // it up to the second separator.
            int delim2 = packed.indexOf('\b', ++delim);
            String fieldName = packed.substring(delim, delim2);
            long tref = Long.parseLong(packed.substring(delim2 + 1), 36);
            Class<?> targetType = resolveClass(tref);
            Class<?> current = originalClass;
            while (true) {
                Field found = findField(current, fieldName, targetType);
                if (found != null) {
                    reflectCache[idx] = found;
                    return found;
                }
                Class<?>[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field inIface = findFieldInTypes(ifaces[i], fieldName, targetType);
                        if (inIface != null) {
                            reflectCache[idx] = inIface;
                            return inIface;
                        }
                    }
                }
                // The loop ends by name at java.lang.Object, after its declared fields and
                // interfaces have been checked.
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                // A class with no superclass, such as an interface or primitive, is replaced by
                // the class resolved from a fixed token so the walk can continue.
                if (current == null)
                    current = resolveClass(257698431378515L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ").append(originalClass.getName())
                    .append(' ').append(targetType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        // A slot that already holds a resolved object is returned as a Field; a slot holding a
        // different kind of object would fail here with ClassCastException.
        return (Field) entry;
    }

    /**
     * Turns a token into a table slot and, on the first call for that slot, decodes its name into
     * reflectNames. The slot is the token's top 18 bits (bits 46 to 63). Decoding is skipped when
     * the name is already present or the cache entry is no longer a String, so each slot is
     * decoded at most once and pre-seeded slots are never touched.
     */
    private static int decodeIndex(long fieldToken) {
        int slot = (int) (fieldToken >>> 46);
        if (reflectNames[slot] != null)
            return slot;
        Object prev = reflectCache[slot];
        if (!(prev instanceof String))
            return slot;

        int base;
        // Bits 42 to 47 (six bits, values 0 to 63) choose a base value from this table; 63 falls
        // to the default case. The top two of these bits are also the low two bits of the slot
        // number.
        switch ((int) (fieldToken >>> 42 & 63L)) {
            case 0: base = 50; break;
            case 1: base = 46; break;
            case 2: base = 53; break;
            case 3: base = 20; break;
            case 4: base = 40; break;
            case 5: base = 60; break;
            case 6: base = 39; break;
            case 7: base = 56; break;
            case 8: base = 34; break;
            case 9: base = 41; break;
            case 10: base = 36; break;
            case 11: base = 30; break;
            case 12: base = 26; break;
            case 13: base = 27; break;
            case 14: base = 43; break;
            case 15: base = 12; break;
            case 16: base = 55; break;
            case 17: base = 25; break;
            case 18: base = 57; break;
            case 19: base = 49; break;
            case 20: base = 28; break;
            case 21: base = 61; break;
            case 22: base = 48; break;
            case 23: base = 58; break;
            case 24: base = 29; break;
            case 25: base = 5; break;
            case 26: base = 62; break;
            case 27: base = 3; break;
            case 28: base = 51; break;
            case 29: base = 13; break;
            case 30: base = 1; break;
            case 31: base = 47; break;
            case 32: base = 33; break;
            case 33: base = 19; break;
            case 34: base = 11; break;
            case 35: base = 6; break;
            case 36: base = 37; break;
            case 37: base = 22; break;
            case 38: base = 32; break;
            case 39: base = 45; break;
            case 40: base = 10; break;
            case 41: base = 63; break;
            case 42: base = 31; break;
            case 43: base = 7; break;
            case 44: base = 59; break;
            case 45: base = 42; break;
            case 46: base = 14; break;
            case 47: base = 23; break;
            case 48: base = 15; break;
            case 49: base = 9; break;
            case 50: base = 0; break;
            case 51: base = 4; break;
            case 52: base = 16; break;
            case 53: base = 44; break;
            case 54: base = 8; break;
            case 55: base = 18; break;
            case 56: base = 17; break;
            case 57: base = 24; break;
            case 58: base = 38; break;
            case 59: base = 21; break;
            case 60: base = 35; break;
            case 61: base = 52; break;
            case 62: base = 2; break;
            default: base = 54; break;
        }

        // The low 42 bits hold six 7-bit groups, the first from bits 35 to 41 and the last from
        // bits 0 to 6. Each group minus the base is wrapped into 0..127; for example a stored 10
        // with base 50 gives -40, which becomes 88.
        int[] delta = new int[6];
        for (int i = 0; i < 6; i++) {
            int stored = (int) (fieldToken >>> (7 * (5 - i)) & 127L);
            int computed = stored - base;
            if (computed < 0)
                computed += 128;
            delta[i] = computed;
        }

        // Each character of the cached placeholder is XORed with the six keys in turn (character j
        // uses key j mod 6). The loop stops at the first zero key and leaves the remaining
        // characters as they are.
        char[] chars = ((String) prev).toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int key = delta[j % delta.length];
            if (key == 0)
                break;
            chars[j] = (char) (chars[j] ^ key);
        }
        reflectNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Static int array reached only through getKeyTable and setKeyTable here. The static
     * initializer gives it a one-element array when nothing has set it during class
     * initialization.
     */
    private static int[] keyTable;
    /**
     * Resolves the Method for a token and caches it in the token's slot. After the class token and
     * method name, the decoded string holds one or more base-36 type tokens, each ending with a
     * backspace. The last token is the return type and the rest are parameter types in order. The
     * search first checks declared methods along the superclass chain, then walks the chain again
     * searching each class's interfaces recursively, so a declared method in a superclass wins
     * over an interface method. Failure throws a RuntimeException with a readable signature.
     */
    private static Method resolveMethod(long callSiteToken) {
        int slot = decodeIndex(callSiteToken);
        Object cacheEntry = reflectCache[slot];
        if (cacheEntry instanceof String) {
            String encoded = reflectNames[slot];
            int pos = encoded.indexOf('\b');
            long originalLong = Long.parseLong(encoded.substring(0, pos), 36);
            Class<?> methodClass = resolveClass(originalLong);
            int nameStart = ++pos;
            int nameEnd = encoded.indexOf('\b', nameStart);
            String methodName = encoded.substring(nameStart, nameEnd);
            pos = nameEnd;
            int paramCount = -1;
            // Counts the separators after the name, which equals the number of type tokens. For
            // "...\bname\bA\bB\bR\b" the loop ends with paramCount 3: two parameters A and B, and
            // return type R.
            do {
                ++paramCount;
                ++pos;
            } while ((pos = encoded.indexOf('\b', pos)) > -1);
            Class<?>[] paramTypes = new Class[paramCount - 1];
            Class<?> retType = null;
            int nextStart = nameEnd + 1;
            // retType is overwritten on every pass, so after the loop it holds the last token's
            // class; every earlier token also fills paramTypes.
            for (int j = 0; j < paramCount; j++) {
                int tokenNext = encoded.indexOf('\b', nextStart);
                long tokenVal = Long.parseLong(encoded.substring(nextStart, tokenNext), 36);
                retType = resolveClass(tokenVal);
                if (j < paramCount - 1)
                    paramTypes[j] = retType;
                nextStart = tokenNext + 1;
            }
            Class<?> curClass = methodClass;
            while (true) {
                Method found = findMethod(curClass, methodName, retType, paramCount - 1, paramTypes);
                if (found != null) {
                    reflectCache[slot] = found;
                    return found;
                }
                if (curClass.getName().equals("java.lang.Object"))
                    break;
                curClass = curClass.getSuperclass();
                // When the superclass chain ends without reaching java.lang.Object by name, the
                // class for the fixed token is resolved only for its side effect and the first
                // walk stops; the interface walk below still runs.
                if (curClass == null) {
                    resolveClass(257698431378515L);
                    break;
                }
            }
            Class<?> walker = methodClass;
            while (true) {
                Class<?>[] interfaces = walker.getInterfaces();
                if (interfaces != null)
                    for (int i = 0; i < interfaces.length; i++) {
                        Method found = findMethodInTypes(interfaces[i], methodName, retType, paramCount - 1, paramTypes);
                        if (found != null) {
                            reflectCache[slot] = found;
                            return found;
                        }
                    }
                if (walker.getName().equals("java.lang.Object"))
                    break;
                walker = walker.getSuperclass();
                // As in resolveField, a null superclass is replaced with the fixed-token class so
                // the interface walk can keep climbing until java.lang.Object.
                if (walker == null)
                    walker = resolveClass(257698431378515L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(methodClass.getName())
                    .append(' ').append(retType.getName()).append(' ').append(methodName).append('(');
            for (int j = 0; j < paramCount - 1; j++) {
                sb.append(paramTypes[j].getName());
                if (j + 1 < paramCount - 1)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cacheEntry;
    }

    /**
     * Decoded names per slot, written by decodeIndex and read by the three resolve methods. A
     * non-null entry tells decodeIndex the slot is already decoded. Slot 1 is preset by
     * initTables.
     */
    private static final String[] reflectNames = new String[5];

    static {
        // This block follows both array declarations in source order, so reflectCache and
        // reflectNames already exist when initTables writes into them. Moving it above the
        // reflectNames declaration would make initTables hit a null array.
        initTables();
        if (getKeyTable() == null)
            setKeyTable(new int[1]);
    }

    /**
     * Searches only the methods declared directly on strClass, of any access level. A method
     * matches when its name equals name, its return type is the identical Class object aShort, it
     * has exactly hashCode parameters, and each parameter type is identical to the matching entry
     * of strings. The labelled continue skips to the next method as soon as one parameter differs.
     * The first match in getDeclaredMethods order is returned, or null if none matches.
     */
    private static Method findMethod(Class<?> strClass, String name, Class<?> aShort, int hashCode, Class<?>[] strings) {
        Method[] allMethod;
        search: for ( Method m : allMethod = strClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == aShort) {
                Class<?>[] parameterTypes = m.getParameterTypes();
                if (parameterTypes.length != hashCode)
                    continue;
                for (int i = 0; i < hashCode; i++) {
                    if (parameterTypes[i] != strings[i])
                        continue search;
                }
                return m;
            }
        }
        return null;
    }

    public Component2 getAnchor() {
        return anchor;
    }

    public void setMaxExtentX(double maxExtentX) {
        this.maxExtentX = maxExtentX;
    }

    /**
     * Returns a new list of the keys in insertion order. Callers may therefore iterate it while
     * items is modified or replaced, as replaceItem does, but the list does not follow later
     * changes.
     */
    @Override
    public synchronized List<Component2> getItems() {
        return new ArrayList<>(items.keySet());
    }

    /**
     * Runs only when a left item was claimed. Each visible item that has no side is moved right by
     * the left item's width. The left item's height becomes the sum of one height per distinct row
     * Y, taken from the first qualifying item met in that row. For example, rows at y=0 (heights
     * 20 then 30) and y=20 (height 15) give 20 + 15 = 35. The top and bottom items are then
     * widened by the left width.
     */
    private void shiftItems(){
        if(leftItem == null)
            return;
        List<Double> skip = new ArrayList<>();
        double total = 0;
        for(Component2 i : getItems()){
            if(!i.isVisible()
                    || isPlaced(i))
                continue;
            // List.contains compares the boxed Double values with equals, so rows are grouped by
            // exact Y value.
            if(!skip.contains(i.getY())){
                total += i.getHeight();
                skip.add(i.getY());
            }
            i.setX(i.getX() + leftItem.getWidth());
        }
        leftItem.setHeight(total);

        if(topItem != null)
            topItem.setWidth(topItem.getWidth() + leftItem.getWidth());

        if(bottomItem != null)
            bottomItem.setWidth(bottomItem.getWidth() + leftItem.getWidth());
    }

    public void setLayoutLeft(boolean layoutLeft) {
        this.layoutLeft = layoutLeft;
    }

    /**
     * Every boolean option starts true except centerItems, which keeps its default of false. The
     * label starts null, so setItemOption falls back to an empty directive string.
     */
    public Options2(Component2 anchor){
        label = null;
        fitHeight = true;
        stackEnabled = true;
        layoutLeft = true;
        equalizeWidths = true;
        scaleWidths = true;
        fixedSize = true;
        spaced = true;
        this.anchor = anchor;
    }

    /**
     * Gives every visible item in the row at exactly y the height of the tallest visible item in
     * that row; items are only made taller, never shorter. endItem starts as the first visible
     * item. Every entry shares the same Y, so the strict greater-than test does not replace it. If
     * a bottom item exists, it is placed at the anchor's X and just below endItem, or at the
     * anchor's Y when the row has no visible item. Because layout calls this once per row, the
     * last row processed sets the bottom item's final position from this method.
     */
    private void layoutRightColumn(double y){
        double longest = 0;
        Component2 endItem = null;
        Map<Component2, ItemSettings> itemsAtY = itemsAtY(y);
        for(Component2 item : itemsAtY.keySet()){
            if(!item.isVisible())
                continue;
            if(item.getHeight() > longest)
                longest = item.getHeight();
        }

        for(Component2 item : itemsAtY.keySet()) {
            if(!item.isVisible())
                continue;
            if(item.getHeight() < longest)
                item.setHeight(longest);

            if(endItem == null
                    || item.getY() > endItem.getY())
                endItem = item;
        }

        if(bottomItem == null)
            return;


        if(endItem != null)
            bottomItem.setY(endItem.getY() + endItem.getHeight());
        else
            bottomItem.setY(anchor.getY());

        bottomItem.setX(anchor.getX());
    }


    /**
     * With no parameters, the item gets the current label as its directive string, or an empty one
     * when no label is set. Otherwise only the first parameter is used, through toString, and any
     * further parameters are ignored; a null first element throws NullPointerException.
     */
    @Override
    public void setItemOption(Component2 item, Object... params) {
        if(params == null
                || params.length == 0){
            if(label != null)
                applySettings(item,label);
            else
                applySettings(item,"");
            return;
        }
        applySettings(item,params[0].toString());
    }

    /**
     * One rectangle per item, written at the end of every layout pass, including invisible items.
     * Keys are overwritten rather than removed, and neither reset nor removeItem clears entries.
     * The getter returns this live map.
     */
    private Map<Component2,Rect2> snapshots = new LinkedHashMap<>();
    public Map<Component2,Rect2> getSnapshots(){
        return snapshots;
    }

    public void setSpaced(boolean spaced) {
        this.spaced = spaced;
    }

    @Override
    public double getMaxExtentY() {
        return maxExtentY;
    }

    public void setScaleWidths(boolean expand) {
        this.scaleWidths = expand;
    }

    public void setEqualizeWidths(boolean equalizeWidths) {
        this.equalizeWidths = equalizeWidths;
    }


    @Override
    public void setAnchor(Component2 anchor){
        this.anchor = anchor;
    }

    /**
     * Widens each visible item in the row at exactly y up to the row's widest visible width,
     * scaled by k() when k() is positive; items are never narrowed. It then places every item in
     * the row, including invisible ones, from the anchor's X to the right. For example, widths 40
     * and 60 with k()=0.5 on the first give a target of 30 for it, so it stays 40 wide; the items
     * then sit at anchorX and anchorX+40.
     */
    private void layoutLeftColumn(double y){
        double longest = 0;
        Map<Component2, ItemSettings> itemsAtY = itemsAtY(y);

        for(Component2 item : itemsAtY.keySet()){
            if(!item.isVisible())
                continue;
            if(item.getWidth() > longest)
                longest = item.getWidth();
        }

        for(Map.Entry<Component2, ItemSettings> e : itemsAtY.entrySet()){
            if(!e.getKey().isVisible())
                continue;
            double s = longest;
            if(e.getValue().k() > 0)
                s *= e.getValue().k();
            if(e.getKey().getWidth() < s)
                e.getKey().setWidth(s);
        }

        double currentX = anchor.getX();
        // Unlike the two loops above, this loop does not skip invisible items, so each invisible
        // item in the row still uses up its current width.
        for(Component2 item : itemsAtY.keySet()){
            item.setX(currentX);
            currentX += item.getWidth();
        }
    }

    /**
     * Insertion order of this map is the order in which layout places items. Entries are matched
     * through Component2's equals and hashCode. replaceItem swaps in a new map, so any reference
     * taken earlier through getItemSettings or getItemMap stops reflecting later changes.
     */
    private Map<Component2, ItemSettings> items
            = new LinkedHashMap<>();

    public static void setKeyTable(int[] keyTable) {
        Options2.keyTable = keyTable;
    }

    /**
     * Runs only when a right item was claimed, and after shiftItems, so it sees the shifted
     * positions. Among visible items without a side, maxY holds the largest right edge (x + width)
     * and maxWidth holds the sum of one height per distinct row Y. The right item is moved to that
     * edge and given that height. The top and bottom items are then widened by the right item's
     * width.
     */
    private void layoutCenter(){
        if(rightItem == null)
            return;

        double maxWidth = 0;
        double maxY = 0;
        List<Double> togo = new ArrayList<>();
        for(Component2 i : getItems()){
            if(!i.isVisible()
                    || isPlaced(i))
                continue;

            double width = i.getX() + i.getWidth();
            if(width > maxY)
                maxY = width;

            if(!togo.contains(i.getY())){
                maxWidth += i.getHeight();
                togo.add(i.getY());
            }
        }

        rightItem.setX(maxY);
        rightItem.setHeight(maxWidth);

        if(topItem != null)
            topItem.setWidth(topItem.getWidth() + rightItem.getWidth());

        if(bottomItem != null)
            bottomItem.setWidth(bottomItem.getWidth() + rightItem.getWidth());
    }


    public void setFitHeight(boolean maxHeight) {
        this.fitHeight = maxHeight;
    }

    public boolean isSpaced() {
        return spaced;
    }

    private static Field findField(Class<?> strClass, String name, Class<?> aShort) {
        Field[] allField;
        for ( Field f : allField = strClass.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == aShort)
                return f;
        }
        return null;
    }

    /**
     * An item counts as placed when its settings name any side other than NONE. Items not in the
     * map report NONE, so they are never placed.
     */
    public boolean isPlaced(Component2 i){
        return !getSide(i).equals(Side2.NONE);
    }

    /**
     * Resolves a class token by loading the decoded name with Class.forName, which initializes the
     * class, and caching the result in the slot. Slots that already hold a Class, such as the
     * preset slot 1, are returned as they are. Any Exception from loading is rethrown as a
     * RuntimeException that carries only the original's toString text, not the original as cause.
     * Errors thrown while loading are not caught.
     */
    private static Class<?> resolveClass(long classToken) {
        Object cachedEntry = null;
        int index = decodeIndex(classToken);
        Object current = reflectCache[index];
        try {
            if (current instanceof String) {
                Class<?> located = Class.forName(reflectNames[index]);
                reflectCache[index] = located;
                return located;
            }

        } catch (Exception thrown) {
            throw new RuntimeException(thrown.toString());
        }
        return (Class<?>) current;
    }

    /**
     * Seeds the tables before any resolve call. Slots 0, 2, 3 and 4 get String placeholders, which
     * the resolve methods treat as not yet resolved. Slot 1 is filled in advance with the
     * primitive int class and a name, so decodeIndex leaves it alone and resolveClass returns it
     * directly.
     */
    private static void initTables(){
        Object[] reflectCache = Options2.reflectCache;
        reflectCache[0] = "";

        reflectCache[1] = Integer.TYPE;
        reflectNames[1] = "java/lang/Integer";
        reflectCache[2] = "";
        reflectCache[3] = "";
        reflectCache[4] = "";
    }

    /**
     * Does nothing when the old item already has a side or the new settings name a side other than
     * NONE, so side items are never changed through this method. Otherwise it builds a new ordered
     * map in which newItem, with the given settings, is inserted just before oldItem's own entry.
     * Any earlier entry for newItem is dropped so it appears only once. The rebuilt map then
     * replaces the items field.
     */
    public void replaceItem(Component2 oldItem, Component2 newItem, ItemSettings settings){
        if(isPlaced(oldItem)
                || !settings.j().equals(Side2.NONE))
            return;


        LinkedHashMap<Component2,ItemSettings> newItems = new LinkedHashMap<>(items.size());
        items.forEach((item,itemSettings)->{
            if(item.equals(oldItem))
                newItems.put(newItem,settings);
            if(item.equals(newItem))
                return;
            newItems.put(item,itemSettings);
        });
        items = newItems;
    }

    /**
     * Centers the items vertically on the anchor: centerX holds the anchor's vertical midpoint,
     * and each visible item's top edge becomes that midpoint minus half its height. With anchor
     * y=100 and height 50 the midpoint is 125, so an item 20 high moves to y=115.
     */
    public void centerOnAnchor(){
        double centerX = anchor.getY()
                + (anchor.getHeight() / 2);
        for(Component2 i : getItems()){
            if(!i.isVisible())
                continue;
            i.setY(centerX
                    - i.getHeight() / 2);
        }
    }

    /**
     * Replaces oldItem's key with newItem at the same position and keeps oldItem's settings.
     * Entries are copied to a list first because a LinkedHashMap cannot rename a key in place;
     * clearing and re-putting keeps the order. If newItem was already a key elsewhere, the second
     * put only updates the value, so the entry stays where it was first inserted.
     */
    public void swapItem(Component2 oldItem, Component2 newItem){
        List<Map.Entry<Component2,ItemSettings>> newSet = new ArrayList<>();
        for(Map.Entry<Component2,ItemSettings> des : items.entrySet())
            if(des.getKey().equals(oldItem))
                newSet.add(new AbstractMap.SimpleEntry<>(newItem,items.get(oldItem)));
            else
                newSet.add(des);

        items.clear();
        for(Map.Entry<Component2,ItemSettings> des : newSet)
            items.put(des.getKey(), des.getValue());
    }

    /**
     * Depth-first search of paramClass's declared methods and then of its superinterfaces. The
     * first match along that order is returned; an interface reached by two paths may be searched
     * twice.
     */
    private static Method findMethodInTypes(Class<?> paramClass, String name, Class<?> aShort, int hashCode, Class<?>[] strings) {
        Method found = findMethod(paramClass, name, aShort, hashCode, strings);
        if (found != null)
            return found;
        Class<?>[] interfaces = paramClass.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                Method inInterface = findMethodInTypes(interfaces[i], name, aShort, hashCode, strings);
                if (inInterface != null)
                    return inInterface;
            }
        return null;
    }

    /**
     * Adding an existing key replaces its settings but keeps its position in the layout order.
     */
    public void putItem(Component2 item,ItemSettings settings){
        items.put(item,settings);
    }

    /**
     * Places every item relative to the anchor in one pass and then runs the follow-up passes in a
     * fixed order. startY is the horizontal cursor, starting at the anchor's X. currentY is the
     * current row's Y. longestWidth collects the tallest height in the current row. endXs records
     * each distinct row Y for the column passes. Extents only grow here; reset() sets them back to
     * zero.
     */
    @Override
    public void layout(){
        // Side slots are cleared first, so the duplicate-side checks below only catch two items
        // claiming the same side within this pass.
        clearAnchors();
        double startY = anchor.getX();
        double currentY = anchor.getY();
        List<Double> endXs = new ArrayList<>();
        double longestWidth = 0;

        // This local list shadows the field; the field is reached as this.items to read each
        // item's settings.
        List<Component2> items = getItems();
        for(int i = 0 ; i < items.size() ; i++){
            Component2 item = items.get(i);
            if(!item.isVisible())
                continue;

            ItemSettings settings = this.items.get(item);

            // When a() is true, the cursor is moved so the item's right edge meets the anchor's
            // right edge.
            if(settings.a()){
                startY = anchor.getX() + anchor.getWidth()
                        - item.getWidth();
            }

            item.setX(startY);
            item.setY(currentY);

            // When f() is true, the item gets layout enabled and the anchor's full width, before
            // any offset handling below narrows it.
            if(settings.f()){
                item.setLayoutEnabled(true);

                item.setWidth(anchor.getWidth());
            }

            // When l() is true, the item is placed relative to the anchor instead of flowing in
            // the row, and it is not added to endXs. d() picks a corner. Otherwise, a non-zero c()
            // sets Y at anchor Y plus c(), and a non-zero b() sets X at b() from the left edge, or
            // from the right edge when a() is true. For example, anchor x=0 and width 200, item
            // width 50, b()=10 and a() true give x=140. With f(), the width also loses b() on both
            // sides.
            if(settings.l()){
                switch(settings.d()){
                    case BOTTOM_RIGHT:
                        item.setX(anchor.getX() + anchor.getWidth() - item.getWidth());
                        item.setY(anchor.getY() + anchor.getHeight() - item.getHeight() + 2);
                        break;
                    case TOP_LEFT:
                        item.setX(anchor.getX());
                        item.setY(anchor.getY());
                        break;
                    default: {
                        // offsets relative to the anchor
                        boolean top   = settings.b() != 0;
                        boolean right = settings.c() != 0;

                        if(right)
                            item.setY(anchor.getY() + settings.c());

                        if(top){
                            if(settings.a())
                                item.setX(anchor.getX() + anchor.getWidth() - item.getWidth() - settings.b());
                            else
                                item.setX(anchor.getX() + settings.b());

                            if(settings.f()){
                                item.setWidth(anchor.getWidth() - settings.b() * 2);
                            }

                            // With g() true, an offset item also advances currentY by its
                            // preferred height, so the flow below it starts lower.
                            if(settings.g())
                                currentY += item.getPreferredHeight();
                        }
                        break;
                    }
                }
            }
            else{
                if(!endXs.contains(currentY))
                    endXs.add(currentY);


                if(!this.items.containsKey(item)){
                    startY += item.getWidth();
                    continue;
                }

                // g() asks for a new row after this item. Unless e() is true, that request is
                // dropped when this item and the next would both still fit inside the anchor
                // width. For example, cursor 100 beyond the anchor's X, item width 80 and next
                // width 100 give 280, which is less than a width of 300, so the row continues. The
                // next item's width counts even when it is invisible.
                boolean newColAfterwards = settings.g();
                if(!settings.e()
                        && i < items.size() - 1){
                    Component2 nextItem = items.get(i + 1);
                    boolean nextInSpace = (startY - anchor.getX())
                            + item.getWidth()
                            + nextItem.getWidth()
                            < anchor.getWidth();
                    if(nextInSpace)
                        newColAfterwards = false;
                }

                if(item.getHeight() > longestWidth)
                    longestWidth = item.getHeight();

                // a() always ends the row after the item. Ending a row moves currentY down by the
                // tallest height seen in the row and restarts the cursor at the anchor's X.
                if(newColAfterwards
                        || settings.a()){
                    currentY += longestWidth;
                    startY = anchor.getX();
                    longestWidth = 0;
                }
                else
                    startY += item.getWidth();
            }

            // A side item has already gone through the flow above, so its row Y and height were
            // counted; subtracting its width gives back the cursor space it took. A second item
            // claiming a side that is already taken raises LoadException2. That exception is
            // caught and printed right here, so the first item keeps the side and layout carries
            // on. The fixed negative coordinates are temporary: top and left are repositioned
            // after the loop, bottom by layoutRightColumn or layoutRight, and the right item's X
            // by layoutCenter.
            if(isPlaced(item)){
                try {
                    switch(settings.j()){
                        case TOP:
                            if(topItem != null){
                                throw new LoadException2(stringSite1(1187, 301077674535158L));
                            }
                            topItem = item;
                            startY -= item.getWidth();
                            item.setY(- 2);
                            item.setX(anchor.getX());
                            break;
                        case BOTTOM:
                            if(bottomItem != null){
                                throw new LoadException2(stringSite4(1188, 301077674535158L));
                            }
                            bottomItem = item;
                            startY -= item.getWidth();
                            item.setY(- 1);
                            item.setX(anchor.getX());
                            break;
                        case LEFT:
                            if(leftItem != null){
                                throw new LoadException2(stringSite3(1189, 301077674535158L));
                            }
                            leftItem = item;
                            startY -= item.getWidth();
                            item.setY(- 3);
                            item.setX(- 2);
                            break;
                        case RIGHT:
                            if(rightItem != null) {
                                throw new LoadException2(stringSite2(1190, 301077674535158L));
                            }
                            rightItem = item;
                            startY -= item.getWidth();
                            item.setY(- 4);
                            item.setX(- 1);
                            break;
                    }
                } catch (LoadException2 loadException2) {
                    loadException2.printStackTrace();
                }
            }
        }

        // Rows are handled in the order their Y was first recorded. layoutLeftColumn runs before
        // layoutRightColumn for each row, and both need the row Ys to still be in place, so they
        // must run before layoutRight moves items to new Ys.
        for(double x : endXs){
            if(layoutLeft)
                layoutLeftColumn(x);
            if(equalizeWidths)
                layoutRightColumn(x);
        }

        // stretchStacks resets widths and packs rows horizontally. layoutRight then re-stacks the
        // Y values of all visible items, which is why these run after the per-row passes.
        if(fitHeight)
            stretchStacks();

        if(stackEnabled)
            layoutRight();

        // Every item, including invisible ones and the top item itself, first moves down by the
        // top item's height. The top item is then put back at the anchor's corner, so the shift
        // leaves it in place.
        if(topItem != null){
            for(Component2 i : getItems())
                i.setY(i.getY() + topItem.getHeight());
            topItem.setX(anchor.getX());
            topItem.setY(anchor.getY());
        }

        // The left item sits at the anchor's X, directly under the top item when there is one.
        if(leftItem != null){
            leftItem.setX(anchor.getX());
            leftItem.setY(topItem != null ? anchor.getY() + topItem.getHeight() : anchor.getY());
        }

        // scaleItems groups items by their final Y, so it must follow the stacking and top-shift
        // steps above.
        if(scaleWidths)
            scaleItems();

        // shiftItems runs before layoutCenter so that the right item is placed past content that
        // has already moved right for the left item.
        shiftItems();

        layoutCenter();

        // A snapshot is stored for every item, visible or not, before centering. Extents measure
        // from the anchor's top-left corner to the item's right edge and to its top plus preferred
        // height; layoutChildren runs once the item's final position is set.
        for(Component2 item : getItems()) {
            snapshots.put(item,new Rect2(item.getX(),item.getY(),item.getWidth(),item.getHeight()));

            if(!item.isVisible())
                continue;
            double startX = anchor.getX();
            double startY2 = anchor.getY();
            double width = item.getX()
                    + item.getWidth() - startX;
            double height = item.getY()
                    + item.getPreferredHeight() - startY2;

            if(width > maxExtentX)
                maxExtentX = width;
            if(height > maxExtentY)
                maxExtentY = height;

            item.layoutChildren();
        }

        // Centering runs last and changes only Y values, so the snapshots and extents recorded
        // above do not include it.
        if(centerItems)
            centerOnAnchor();
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }

    public boolean isFixedSize() {
        return fixedSize;
    }

    /**
     * Collects the items whose X equals x exactly (double ==) in layout order, each with its
     * settings.
     */
    public Map<Component2, ItemSettings> itemsAtX(double x){
        Map<Component2, ItemSettings> xitems = new LinkedHashMap<>();
        for(Component2 item : getItems()) {
            if(item.getX() == x)
                xitems.put(item, items.get(item));
        }
        return xitems;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Only the map entry is removed. A side slot the item held stays set until the next layout or
     * clearAnchors, and its snapshot stays in snapshots.
     */
    @Override
    public void removeItem(Component2 item){
        getItemMap().remove(item);
    }

    public void setCenterItems(boolean centerItems) {
        this.centerItems = centerItems;
    }

    /**
     * Returns the live map, the same object as getItemMap, until replaceItem installs a new one.
     */
    public Map<Component2, ItemSettings> getItemSettings() {
        return items;
    }

    private boolean centerItems;

    private String label;

    /**
     * Leaves the anchor null. layout, centerOnAnchor and the column passes read the anchor, so
     * setAnchor must be called before them.
     */
    public Options2(){
        label = null;
        fitHeight = true;
        stackEnabled = true;
        layoutLeft = true;
        equalizeWidths = true;
        scaleWidths = true;
        fixedSize = true;
        spaced = true;
    }

    /**
     * Parsing happens first, so a new ItemSettings built from s replaces any earlier settings for
     * t.
     */
    public void applySettings(Component2 t, String s){
        ItemSettings params = parseSettings(s);
        putItem(t,params);
    }

    /**
     * Finds the tallest visible item, then walks the visible entries in map order. Each one gets
     * that height and the running Y, appY. appY grows by the item's height only when g() is true,
     * so items share a Y until one with g() ends the group. For example, heights 20 and 35 with
     * g() on the second put both at the anchor's Y and the next item 35 lower. The bottom item, if
     * any, is placed just under the first item found with the greatest Y.
     */
    private void layoutRight(){
        double appY = anchor.getY();
        double tallest = 0;
        Component2 lastItem = null;
        for(Component2 item : getItems()){
            if(!item.isVisible())
                continue;

            if(item.getHeight() > tallest)
                tallest = item.getHeight();
        }

        for(Map.Entry<Component2, ItemSettings> e : items.entrySet()){
            if(!e.getKey().isVisible())
                continue;

            if(stackEnabled)
                e.getKey().setHeight(tallest);

            e.getKey().setY(appY);
            if(lastItem == null
                    || e.getKey().getY() > lastItem.getY())
                lastItem = e.getKey();

            if(e.getValue().g())
                appY += e.getKey().getHeight();
        }

        if(bottomItem == null)
            return;

        if(lastItem != null)
            bottomItem.setY(lastItem.getY() + lastItem.getHeight());
        else
            bottomItem.setY(anchor.getY());

        bottomItem.setX(anchor.getX());
    }

    /**
     * For each row Y, sums the widths of visible items whose side is not LEFT or RIGHT; top and
     * bottom items are included. Each row gets a factor equal to the largest row sum divided by
     * its own sum, rounded to two decimals, and each item's width and offset from the anchor's X
     * are scaled by that factor. For example, row sums 200 and 150 give factors 1.0 and 1.33, so a
     * width of 75 becomes ceil(99.75) = 100. A row whose sum is zero gives a double division by
     * zero, which yields Infinity or NaN instead of an exception.
     */
    private void scaleItems(){
        Map<Double, Double> xs = new HashMap<>();
        for(Component2 i : getItems()){
            if(!i.isVisible())
                continue;

            if(getSide(i).equals(Side2.LEFT)
                    || getSide(i).equals(Side2.RIGHT))
                continue;

            if(!xs.containsKey(i.getY()))
                xs.put(i.getY(),i.getWidth());
            else
                xs.put(i.getY(), xs.get(i.getY()) + i.getWidth());
        }
        double longest = 0;
        for(Double d : xs.values()){
            if(d > longest)
                longest = d;
        }

        Map<Double,Double> mods = new HashMap<>();
        for(Map.Entry<Double,Double> e : xs.entrySet())
            mods.put(e.getKey(),Math.round((longest / e.getValue())*100)/100d);

        // The filters here match the first loop, so every Y looked up in mods was added there.
        for(Component2 item : getItems()){
            if(!item.isVisible())
                continue;

            if(getSide(item).equals(Side2.LEFT)
                    || getSide(item).equals(Side2.RIGHT))
                continue;

            item.setWidth(Math.ceil(item.getWidth() * mods.get(item.getY())));
            item.setX(Math.floor((item.getX() - anchor.getX()) * mods.get(item.getY()) + anchor.getX()));
        }
    }

    /**
     * Read only by reset: fixedSize restores each item's preferred height and spaced restores each
     * item's preferred width.
     */
    private boolean fixedSize,spaced;

    /**
     * Takes the widest visible item that has no side. Every visible entry, including side items,
     * then gets that width (times k() when k() is positive), which can make items narrower as well
     * as wider. Items are then packed left to right within their row Y, starting at the anchor's
     * X, with appX holding each row's next free X. For example, width 80 and two items at y=0 with
     * k() of 0 give X values of anchorX and anchorX+80.
     */
    private void stretchStacks(){
        Map<Double,Double> appX = new HashMap<>();

        double width = 0;
        for(Component2 item : getItems()){
            if(!item.isVisible())
                continue;

            if(isPlaced(item))
                continue;

            if(item.getWidth() > width)
                width = item.getWidth();
        }

        for(Map.Entry<Component2, ItemSettings> e : items.entrySet()){
            if(!e.getKey().isVisible())
                continue;
            double s = width;
            if(e.getValue().k() > 0)
                s *= e.getValue().k();

            e.getKey().setWidth(s);
            if(!appX.containsKey(e.getKey().getY())){
                e.getKey().setX(anchor.getX());
            }
            else{
                e.getKey().setX(appX.get(e.getKey().getY()));
            }
            appX.put(e.getKey().getY(),e.getKey().getX() + e.getKey().getWidth());
        }
    }

    /**
     * Side slots filled during layout when an item claims TOP, BOTTOM, LEFT or RIGHT. They are
     * cleared at the start of layout and by reset, and the later passes read them to size and
     * place the side items.
     */
    private Component2
            topItem,
            bottomItem,
            leftItem,
            rightItem;

    private Component2 anchor;

    public static int[] getKeyTable() {
        return keyTable;
    }

    /**
     * Depth-first search of footClass's declared fields and then of its superinterfaces, matching
     * both name and exact type; returns the first match found or null.
     */
    private static Field findFieldInTypes(Class<?> footClass, String name, Class<?> intType) {
        Field found = findField(footClass, name, intType);
        if (found != null)
            return found;
        Class<?>[] interfaces = footClass.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                Field inInterface = findFieldInTypes(interfaces[i], name, intType);
                if (inInterface != null)
                    return inInterface;
            }
        return null;
    }

    /**
     * Clears the side slots and extents and moves every item, including invisible ones, to 0,0.
     * fixedSize restores preferred heights and spaced restores preferred widths. Settings and
     * snapshots are kept.
     */
    public void reset(){
        clearAnchors();
        maxExtentY = 0;
        maxExtentX = 0;
        for(Component2 item : getItems()) {
            item.setX(0);
            item.setY(0);

            if(fixedSize)
                item.setHeight(item.getPreferredHeight());

            if(spaced)
                item.setWidth(item.getPreferredWidth());
        }
    }

    public void setMaxExtentY(double maxExtentY) {
        this.maxExtentY = maxExtentY;
    }

    /**
     * Each flag gates one layout pass: equalizeWidths runs layoutRightColumn, scaleWidths runs
     * scaleItems, fitHeight runs stretchStacks, layoutLeft runs layoutLeftColumn, and stackEnabled
     * runs layoutRight.
     */
    private boolean  equalizeWidths,
            scaleWidths,
            fitHeight,
            layoutLeft,
            stackEnabled;

    public void clearAnchors(){
        topItem    = null;
        bottomItem = null;
        leftItem   = null;
        rightItem  = null;
    }

    @Override
    public double getMaxExtentX() {
        return maxExtentX;
    }

    public void setStackEnabled(boolean stackEnabled) {
        this.stackEnabled = stackEnabled;
    }

    /**
     * Applies one trimmed, lowercase directive to itemSettings, and returns at once for an empty
     * one. The hashCode switch picks at most one candidate, and the equals check confirms it, so a
     * different string with a colliding hash still falls through to the default case. Indices 0 to
     * 7 set a side, two directive strings per side; 8 to 13 set individual flags and corners.
     * Anything else is treated as a key and value pair.
     */
    public void applyDirective(ItemSettings itemSettings, String param) throws LoadException2 {
        if(param.isEmpty())
            return;

        String s = param;
        int index = -1;

        switch(s.hashCode()){
            case 115029:
                if (s.equals(stringSite5(1192, 301077674535158L)))
                    index = 0;
                break;
            case 105007365:
                if (s.equals(stringSite8(1193, 301077674535158L)))
                    index = 1;
                break;
            case -1383228885:
                if (s.equals(stringSite18(1194, 301077674535158L)))
                    index = 2;
                break;
            case 109627853:
                if (s.equals(stringSite6(1195, 301077674535158L)))
                    index = 3;
                break;
            case 3317767:
                if (s.equals(stringSite11(1196, 301077674535158L)))
                    index = 4;
                break;
            case 3645871:
                if (s.equals(stringSite10(1197, 301077674535158L)))
                    index = 5;
                break;
            case 108511772:
                if (s.equals(stringSite7(1198, 301077674535158L)))
                    index = 6;
                break;
            case 3105789:
                if (s.equals(stringSite12(1199, 301077674535158L)))
                    index = 7;
                break;
            case 3657802:
                if (s.equals(stringSite9(1200, 301077674535158L)))
                    index = 8;
                break;
            case -50484464:
                if (s.equals(stringSite13(1201, 301077674535158L)))
                    index = 9;
                break;
            case -591738159:
                if (s.equals(stringSite14(1202, 301077674535158L)))
                    index = 10;
                break;
            case -1139167524:
                if (s.equals(stringSite17(1203, 301077674535158L)))
                    index = 11;
                break;
            case -621726532:
                if (s.equals(stringSite15(1204, 301077674535158L)))
                    index = 12;
                break;
            case -1025718729:
                if (s.equals(stringSite16(1205, 301077674535158L)))
                    index = 13;
                break;
        }

        switch(index){
            case 0:
            case 1:
                itemSettings.a(Side2.TOP);
                return;
            case 2:
            case 3:
                itemSettings.a(Side2.BOTTOM);
                return;
            case 4:
            case 5:
                itemSettings.a(Side2.LEFT);
                return;
            case 6:
            case 7:
                itemSettings.a(Side2.RIGHT);
                return;
            case 8:
                itemSettings.a(true);
                return;
            case 9:
                itemSettings.d(false);
                return;
            case 10:
                itemSettings.a(Corner.BOTTOM_RIGHT);
                return;
            case 11:
                itemSettings.a(Corner.TOP_LEFT);
                return;
            case 12:
                itemSettings.b(true);
                return;
            case 13:
                itemSettings.c(true);
                return;
            // A pair must contain the separator, or LoadException2 is thrown with the directive
            // appended. The number is the second element of splitting on the separator and is read
            // with Integer.parseInt. An unknown prefix also raises LoadException2, but a
            // non-numeric value raises NumberFormatException, which parseSettings does not catch.
            default:
                // key/value directives
                if(!param.contains(stringSite19(1206, 301077674535158L))){
                    throw new LoadException2(stringSite20(1207, 301077674535158L) + param);
                }
                if (param.startsWith(stringSite21(1208, 301077674535158L))
                        || param.startsWith(stringSite22(1209, 301077674535158L))) {
                    itemSettings.c(Integer.parseInt(param.split(stringSite30(1210, 301077674535158L))[1]));
                } else if (param.startsWith(stringSite23(1211, 301077674535158L))) {
                    itemSettings.a(Integer.parseInt(param.split(stringSite24(1212, 301077674535158L))[1]));
                } else if (param.startsWith(stringSite25(1213, 301077674535158L))) {
                    itemSettings.d(Integer.parseInt(param.split(stringSite26(1214, 301077674535158L))[1]));
                } else if (param.startsWith(stringSite27(1215, 301077674535158L))) {
                    itemSettings.b(Integer.parseInt(param.split(stringSite28(1216, 301077674535158L))[1]));
                } else {
                    throw new LoadException2(stringSite29(1217, 301077674535158L) + param);
                }
        }
    }

    /**
     * Collects the items whose Y equals y exactly (double ==) in layout order. The row passes rely
     * on this exact match, so rows are only grouped when their items share an identical Y value.
     */
    public Map<Component2, ItemSettings> itemsAtY(double y){
        Map<Component2, ItemSettings> yitems = new LinkedHashMap<>();
        for(Component2 item : getItems()){
            if(item.getY() == y){
                yitems.put(item,items.get(item));
            }
        }
        return yitems;
    }

    private double maxExtentX,maxExtentY;

    /**
     * Items not in the map report NONE, which isPlaced and scaleItems treat as having no side.
     */
    public Side2 getSide(Component2 item){
        if(!items.containsKey(item))
            return Side2.NONE;
        return items.get(item).j();
    }

    public boolean isCenterItems() {
        return centerItems;
    }

    public Map<Component2, ItemSettings> getItemMap() {
        return items;
    }

    /**
     * Builds the real target for a call site from the first character of lead. Four marker
     * characters resolve a field and produce an instance getter, instance setter, static getter or
     * static setter. Any other character resolves a method: 'z' gives a virtual handle, one marker
     * character gives a static handle, and anything else gives findSpecial with the declaring
     * class as the special caller. Every exception is rethrown as a RuntimeException naming its
     * class, the member and the message.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String lead, MethodType methodType, long callSiteToken) {
        final char op = lead.charAt(0);
        MethodHandle result = null;
        Method method = null;
        Field field = null;
        try {
            if (op == 'X' || op == '\u00c3' || op == 'J' || op == '\u00d9') {
                field = resolveField(callSiteToken);
                Class<?> decl = field.getDeclaringClass();
                String fname = field.getName();
                Class<?> ftype = field.getType();
                if (op == 'X') {
                    result = lookup.findGetter(decl, fname, ftype);
                } else if (op == '\u00c3') {
                    result = lookup.findSetter(decl, fname, ftype);
                } else if (op == 'J') {
                    result = lookup.findStaticGetter(decl, fname, ftype);
                } else {
                    result = lookup.findStaticSetter(decl, fname, ftype);
                }
            } else {
                method = resolveMethod(callSiteToken);
                Class<?> decl = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mtype = MethodType.methodType(
                        method.getReturnType(),
                        method.getParameterTypes()
                );
                if (op == 'z') {
                    result = lookup.findVirtual(decl, mname, mtype);
                } else if (op == '\u00df') {
                    result = lookup.findStatic(decl, mname, mtype);
                } else {
                    result = lookup.findSpecial(decl, mname, mtype, decl);
                }
            }
            // The call site's last parameter is the long token, which the real member does not
            // take. Inserting an ignored long at that position makes the handle accept the same
            // arguments as the site; for a site of type (Object,int,long)Object the drop happens
            // at index 2.
            result = MethodHandles.dropArguments(
                    result,
                    methodType.parameterCount() - 1,
                    long.class
            );
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString()
                            : method != null ? method.toString()
                            : " null ")
                    .append(" : ")
                    .append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
        return result;
    }

    /**
     * Throws t unchanged. The unchecked cast to E lets checked exceptions pass without being
     * declared or wrapped. It never returns normally, so callers write throw rethrow(ex) to
     * satisfy the compiler.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
        throw (E) t;
    }

    /**
     * Links, once, a call site stored in cell 0 by running bootstrapHandle with a lookup, a name
     * and the (int,long)String type; stringSite1 to stringSite30 follow the same steps with cells
     * 3 to 32. A LinkageError during linking is stored in the cell, so every later call rethrows
     * it instead of linking again. invokeExact needs the String cast and the int and long argument
     * types to match stringSiteType exactly. Throwables from the target are passed on unchanged.
     */
    private static String stringSite0(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(0);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(0,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    /**
     * Caches, in cell 1, a static handle looked up on Options2 with bootstrapType. A
     * ReflectiveOperationException is turned into a LinkageError by failure and cached, so each
     * later call throws the same error.
     */
    private static MethodHandle bootstrapHandle(){
        CallSiteLinkage cs = CallSiteLinkage.cells.get(1);
        if( cs == null)
            try {
                cs = CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(Options2.class, "", bootstrapType()), null);
            }
            catch(ReflectiveOperationException resolutionException) {
                cs = CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(resolutionException));
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(1,null,le);
            }
        return (MethodHandle) cs.get();
    }
    /**
     * Shape (Lookup, String, MethodType) returning CallSite, the same parameter and return types
     * that linkCall declares.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] ptypes = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(CallSite.class, ptypes);
    }
    private static MethodType stringSiteType() {
        final Class<?>[] ptypes = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, ptypes);
    }
    /**
     * Caches, in cell 2, a static handle with invokerType, handling lookup failures the same way
     * as bootstrapHandle.
     */
    private static MethodHandle invokerHandle(){
        CallSiteLinkage cs = CallSiteLinkage.cells.get(2);
        if( cs == null)
            try {
                cs = CallSiteLinkage.keep(2,MethodHandles.lookup().findStatic(Options2.class, "", invokerType()), null);
            }
            catch(ReflectiveOperationException resolutionException) {
                cs = CallSiteLinkage.keep(2,null,CallSiteLinkage.failure(resolutionException));
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(2,null,le);
            }
        return (MethodHandle) cs.get();
    }
    /**
     * Shape (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which is the
     * signature bootstrapInvoke declares.
     */
    private static MethodType invokerType() {
        final Class<?>[] ptypes = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Creates a MutableCallSite of the requested type. Its first target collects all call
     * arguments into an Object[] and passes them, with the lookup, the site, the name and the type
     * bound in front, to the invoker handle. The first real call therefore goes through
     * bootstrapInvoke, which installs the resolved target. explicitCastArguments adapts the
     * Object-based handle to the site's exact type, including boxing the trailing long.
     */
    private static CallSite linkCall(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle target = invokerHandle()
                    .asCollector(Object[].class, methodType.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, callSite, name, methodType);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder()
                    .append("")
                    .append(" : ")
                    .append(name)
                    .append(" : ")
                    .append(methodType.toString())
                    .toString(),
                    ex);
        }
        return callSite;
    }

    /**
     * The token arrives boxed as the last element of args. The resolved handle is installed as the
     * site's new target, so later calls go straight to the member. It is also run once here by
     * spreading args back into separate arguments. Two threads making the first call together may
     * each resolve; setTarget keeps whichever runs last. Any Throwable is rethrown unchanged.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String lead, MethodType methodType, Object[] args) {
        try {
            long callSiteToken = ((Long)args[args.length - 1]).longValue();
            MethodHandle target = resolveHandle(lookup, callSite, lead, methodType, callSiteToken);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static String stringSite1(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(3);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(3,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite2(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(4);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(4,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite3(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(5);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(5,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite4(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(6);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(6,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite5(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(7);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(7,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite6(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(8);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(8,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite7(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(9);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(9,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite8(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(10);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(10,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite9(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(11);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(11,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite10(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(12);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(12,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite11(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(13);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(13,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite12(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(14);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(14,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite13(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(15);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(15,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite14(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(16);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(16,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite15(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(17);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(17,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite16(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(18);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(18,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite17(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(19);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(19,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite18(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(20);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(20,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite19(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(21);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(21,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite20(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(22);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(22,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite21(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(23);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(23,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite22(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(24);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(24,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite23(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(25);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(25,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite24(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(26);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(26,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite25(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(27);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(27,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite26(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(28);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(28,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite27(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(29);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(29,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite28(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(30);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(30,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite29(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(31);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(31,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    private static String stringSite30(int siteIndex,long stringHash) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(32);
        if( cs == null){
            try{
                cs = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch(LinkageError le){
                cs = CallSiteLinkage.keep(32,null,le);
            }
        }
        try {
            return (String)
                    ((CallSite) cs.get()).getTarget().invokeExact( siteIndex , stringHash );
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * One per-slot record holding either a value or a LinkageError. The 33 cells cover slots 0 to
     * 32 used by the string sites and the two cached handles.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(33);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first record stored for a slot. Every racing caller then
         * reads back that winner, so they all see the same value or the same error.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on each read, which makes a failed link fail the same way
         * on every call.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Runs the bootstrap with args and accepts only a CallSite whose target type equals
         * args[2], the requested MethodType; otherwise it throws ClassCastException or
         * WrongMethodTypeException. Errors pass through unchanged, and any other Throwable,
         * including those two exceptions, becomes a BootstrapMethodError, which is a LinkageError
         * the string sites can store.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first of type Lookup. It runs the
         * bootstrap and passes the result through an identity handle for the Class in args[2],
         * which converts the result to that type. Errors pass through, and any other failure
         * becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned as it is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The new
         * error's cause is the original cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                error = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(source.getMessage());
            }

            error.initCause(source.getCause() == null ? source : source.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, so the string sites can write throw pass(t) and keep
         * the Throwable's original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
