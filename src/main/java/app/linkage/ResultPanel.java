/*
 * Shows one item handle as a square icon with an optional glow outline and a hover tooltip. The
 * tooltip is rebuilt only after setLevel marks it stale: each onUpdate calls refreshLabel, which
 * rebuilds the tooltip only while needsProcessing is set and then clears the flag. Fixed text
 * fragments come from the stringSite methods, each of which lazily builds a call site, caches it
 * in its own Linkage.cells slot and invokes it with an id and a key. The bootstrap and link pair
 * resolves a class, method or field from an encoded long key through the resolved and names
 * tables, then retargets its MutableCallSite so later calls skip resolution.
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
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ResultPanel extends Component2 {
    /**
     * When true, draw adds a glow around the panel; it only takes effect while an item handle is
     * set, because the glow is drawn inside the null check.
     */
    boolean outline = false;
    /**
     * Item handle being shown; null means draw paints only the background and refreshLabel removes
     * the tooltip.
     */
    private ValueHandle upgrade;
    /**
     * Dirty flag: set by setLevel and cleared at the end of refreshLabel. A change to the handle's
     * own state without a new setLevel call leaves the tooltip text as it was.
     */
    boolean needsProcessing = false;

    public ResultPanel() {
        // Default panel is 12 by 12 with a requested icon size of 10, which gives a margin of 10.
        this(12.0D, 12.0D, 10);
    }

    public ResultPanel(double width, double height, int size) {
        // Builds thirteen accessors, one from each ModeAccessor factory, and each panel gets its
        // own array.
        this.upgrades = new ModeAccessor[]{ModeAccessor.firstMode(), ModeAccessor.secondMode(), ModeAccessor.thirdMode(),
                ModeAccessor.fourthMode(), ModeAccessor.fifthMode(), ModeAccessor.sixthMode(), ModeAccessor.seventhMode(),
                ModeAccessor.eighthMode(), ModeAccessor.ninthMode(), ModeAccessor.tenthMode(), ModeAccessor.eleventhMode(),
                ModeAccessor.twelfthMode(), ModeAccessor.thirteenthMode()};
        this.setWidth(width);
        this.setHeight(height);
        // The icon size is the smallest of size, width and height, so the icon never exceeds the
        // panel; the int cast drops any fraction, so (12.5, 20.0, 15) gives 12.
        this.margin = (int)Math.min(Math.min((double)size, width), height);
    }

    /**
     * Stores the handle without building anything; the tooltip is rebuilt on the next refreshLabel
     * call, so passing null clears it there.
     */
    public void setLevel(ValueHandle level) {
        this.upgrade = level;
        this.needsProcessing = true;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onUpdate() {
        // Each update tick calls refreshLabel, which is cheap while the dirty flag is clear.
        refreshLabel();
    }

    @Override
    public void onEvent(UiEvent event) {
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    public void refreshLabel() {
        // Skips all work unless setLevel ran since the last rebuild, so the string and registry
        // work below runs once per change rather than every tick.
        if (this.needsProcessing) {
            if (this.upgrade != null) {
                // A handle can match the score type, the rank type or the alternate rank type; the
                // score type wins when building the header.
                boolean scored = this.upgrade.getType().isOf(Constants.SCORE_TYPE);
                boolean ranked = this.upgrade.getType().isOf(Constants.RANK_TYPE) || this.upgrade.getType().isOf(Constants.ALT_RANK_TYPE);
                // Handles of any other type get the short name-and-hash tooltip in the else
                // branch.
                if (scored || ranked) {
                    String title = this.upgrade.getName();
                    // Percentage of the maximum not taken up by the flags value; with maximum 200
                    // and flags 50 this is (200 - 50) / 200 * 100 = 75.0.
                    double percent = (double)(this.upgrade.getType().getMaximum() - this.upgrade.getFlags()) / (double)this.upgrade.getType().getMaximum() * 100.0D;
                    String progress = percent + "";
                    // Goes through the decimal text of the double so it can be rounded with
                    // BigDecimal; the string constructor also accepts the exponent form that
                    // Double.toString uses for very small or large values.
                    BigDecimal rounded = new BigDecimal(progress);
                    // Rounds to a whole number with mode 4 (half up), so 66.666... becomes 67 and
                    // 75.0 becomes 75.
                    rounded = rounded.setScale(0, 4);
                    // toPlainString avoids exponent notation in the shown number before the suffix
                    // fragment is added.
                    progress = rounded.toPlainString() + stringSite2(3779, 301941935228920L);
                    String details = "";

                    Iterator iterator;
                    try {
                        // Any exception from building the map or from labelFor is swallowed, so
                        // details keeps whatever entries were appended before the failure and may
                        // stay empty.
                        Map idMap = EntryRegistry2.buildIdMap(this.upgrade);
                        ModeAccessor accessor;
                        Short id;
                        String label;

                        // The update clause runs after the body, so each entry's label is computed
                        // in the body first and then appended after a separator fragment.
                        for(iterator = idMap.entrySet().iterator(); iterator.hasNext(); details = details + stringSite3(3780, 301941935228920L) + label) {
                            Map.Entry entry = (Map.Entry)iterator.next();
                            accessor = (ModeAccessor)entry.getKey();
                            // The map's values are Shorts keyed by accessor; labelFor receives the
                            // unboxed short.
                            id = (Short)entry.getValue();
                            label = accessor.labelFor(id.shortValue());
                        }
                    } catch (Exception ignored) {
                    }

                    String header;
                    // The header is chosen by type: scored handles show the equip score, ranked
                    // ones the rank value, and both are truncated toward zero by the int cast.
                    if (scored) {
                        header = stringSite4(3781, 301941935228920L) + (int)ItemScorer.equipScore(this.upgrade) + stringSite5(3782, 301941935228920L);
                    } else {
                        header = stringSite6(3783, 301941935228920L) + (int)ItemScorer.rankValue(this.upgrade) + stringSite7(3784, 301941935228920L);
                    }

                    // Final body text is the header, then the rounded percentage, then one
                    // labelled segment per map entry.
                    String text = header + progress + details;
                    // Body text uses scale 0.75 with the body palette colour and the handle's name
                    // is the title at scale 0.9 with the title palette colour.
                    this.setTooltip(new TooltipBox(this, text, 0.75D, Palette.BODY, false, title, 0.9D, Palette.TITLE, true));
                } else {
                    // Fallback tooltip for other types shows the name and hash between two fixed
                    // fragments, using the one-line TooltipBox form.
                    this.setTooltip(new TooltipBox(this, this.upgrade.getName() + stringSite0(3777, 301941935228920L) + this.upgrade.getHash() + stringSite1(3778, 301941935228920L)));
                }
            } else {
                // No handle: removes any tooltip left from an earlier handle.
                this.setTooltip((TooltipBox)null);
            }

            // Cleared after every branch, including the null one, so a later change needs another
            // setLevel call to be picked up.
            this.needsProcessing = false;
        }

    }

    @Override
    public void drawBackground() {
        // Only the background colour box with a shadow is drawn here; the sprite and outline are
        // drawn in draw.
        if (this.isBackgroundVisible()) {
            RenderUtils.drawRectWithShadow(this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.getBackgroundColor(), false, 1.0F, 1.0F);
        }

    }

    @Override
    public void draw() {
        super.draw();
        // The background is painted after super.draw and before the sprite, so the icon and glow
        // sit on top of it.
        this.drawBackground();
        if (this.upgrade != null) {
            // Space left around the icon on each axis; half of it goes on each side to centre the
            // icon.
            double freeWidth = this.getWidth() - (double)this.margin;
            double freeHeight = this.getHeight() - (double)this.margin;
            double offsetX = freeWidth / 2.0D;
            double offsetY = freeHeight / 2.0D;
            // With the default 12 by 12 panel and margin 10 the offsets are 1, so a 10 by 10
            // sprite is drawn at (x + 1, y + 1).
            SpriteCache.renderScaled(this.upgrade, (float)(this.getX() + offsetX), (float)(this.getY() + offsetY), this.margin, this.margin, 1.0F, 1.0F);
            if (this.outline) {
                // Glow covers the whole panel bounds in a fixed purple with alpha 215, drawn last
                // so it overlays the sprite.
                RenderUtils.drawRoundedRectGlow(this.getX(), this.getY(), this.getWidth(), this.getHeight(), new Color(126, 84, 217, 215), 1.0F, 0.8F, 1.0F);
            }
        }

    }

    public boolean isOutline() {
        return this.outline;
    }

    @Override
    public double getMinWidth() {
        // A minimum of zero places no floor on layout, so a container may shrink the panel below
        // the icon size.
        return 0.0D;
    }

    @Override
    public double getMinHeight() {
        return 0.0D;
    }

    public ValueHandle getLevel() {
        return this.upgrade;
    }

    /**
     * Icon edge length set once in the constructor and used both as sprite size and for centring.
     */
    private int margin;
    private final ModeAccessor[] upgrades;

    /**
     * resolved and names are parallel five-slot tables indexed by the top bits of a key: resolved
     * holds either an encoded String or, once linked, the Class, Method or Field it names.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Decoded text per slot; a non-null entry marks the slot as already decoded, so resolveName
     * decodes each slot at most once.
     */
    private static final String[] names = new String[5];
    /**
     * Slot 1 starts as int.class with its name already filled in, so resolveName and resolveClass
     * return it without decoding; the other slots start as String entries to be decoded on first
     * use.
     */
    private static void initTables() {
        Object[] entries = resolved;
        entries[0] = "";
        entries[1] = int.class;
        names[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    static {
        // Fills the tables when the class initialises, before any resolver call can read them.
        initTables();
    }

    // Decodes the name table entry selected by the key and returns its index.
    private static int resolveName(long key) {
        // The slot index comes from bits 46 and up of the key; with five slots only indexes 0 to 4
        // are valid.
        int index = (int)(key >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object entry = resolved[index];
        // A slot already replaced by a Class, Method or Field needs no decoding and keeps its
        // current names entry.
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 of the key choose a shift amount from this fixed table, and the default
        // case covers selector 63.
        switch((int)(key >>> 42 & 63L)) {
            case 0:
                shift = 7;
                break;
            case 1:
                shift = 13;
                break;
            case 2:
                shift = 44;
                break;
            case 3:
                shift = 45;
                break;
            case 4:
                shift = 4;
                break;
            case 5:
                shift = 10;
                break;
            case 6:
                shift = 9;
                break;
            case 7:
                shift = 14;
                break;
            case 8:
                shift = 24;
                break;
            case 9:
                shift = 60;
                break;
            case 10:
                shift = 63;
                break;
            case 11:
                shift = 16;
                break;
            case 12:
                shift = 23;
                break;
            case 13:
                shift = 25;
                break;
            case 14:
                shift = 8;
                break;
            case 15:
                shift = 31;
                break;
            case 16:
                shift = 30;
                break;
            case 17:
                shift = 52;
                break;
            case 18:
                shift = 47;
                break;
            case 19:
                shift = 15;
                break;
            case 20:
                shift = 12;
                break;
            case 21:
                shift = 35;
                break;
            case 22:
                shift = 28;
                break;
            case 23:
                shift = 27;
                break;
            case 24:
                shift = 51;
                break;
            case 25:
                shift = 62;
                break;
            case 26:
                shift = 20;
                break;
            case 27:
                shift = 59;
                break;
            case 28:
                shift = 49;
                break;
            case 29:
                shift = 36;
                break;
            case 30:
                shift = 5;
                break;
            case 31:
                shift = 61;
                break;
            case 32:
                shift = 40;
                break;
            case 33:
                shift = 17;
                break;
            case 34:
                shift = 50;
                break;
            case 35:
                shift = 33;
                break;
            case 36:
                shift = 11;
                break;
            case 37:
                shift = 0;
                break;
            case 38:
                shift = 34;
                break;
            case 39:
                shift = 39;
                break;
            case 40:
                shift = 21;
                break;
            case 41:
                shift = 43;
                break;
            case 42:
                shift = 42;
                break;
            case 43:
                shift = 18;
                break;
            case 44:
                shift = 37;
                break;
            case 45:
                shift = 19;
                break;
            case 46:
                shift = 55;
                break;
            case 47:
                shift = 58;
                break;
            case 48:
                shift = 48;
                break;
            case 49:
                shift = 26;
                break;
            case 50:
                shift = 6;
                break;
            case 51:
                shift = 3;
                break;
            case 52:
                shift = 56;
                break;
            case 53:
                shift = 53;
                break;
            case 54:
                shift = 54;
                break;
            case 55:
                shift = 46;
                break;
            case 56:
                shift = 57;
                break;
            case 57:
                shift = 38;
                break;
            case 58:
                shift = 41;
                break;
            case 59:
                shift = 22;
                break;
            case 60:
                shift = 29;
                break;
            case 61:
                shift = 1;
                break;
            case 62:
                shift = 32;
                break;
            default:
                shift = 2;
                break;
        }

        int[] mask = new int[6];

        for(int i = 0; i < 6; ++i) {
            // The low 42 bits are read as six 7-bit chunks, most significant first, and each chunk
            // has the shift subtracted modulo 128; a chunk of 5 with a shift of 7 gives -2, which
            // becomes 126.
            int part = (int)(key >>> 7 * (5 - i) & 127L) - shift;
            if (part < 0) {
                part += 128;
            }

            mask[i] = part;
        }

        // Works on a copy of the stored String's chars, so the entry in resolved keeps its
        // original value until a resolver replaces it.
        char[] chars = ((String)entry).toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            // The six mask values repeat over the text; a mask value of zero stops the loop,
            // leaving the remaining chars unchanged.
            int value = mask[i % mask.length];
            if (value == 0) {
                break;
            }

            chars[i] ^= value;
        }

        // Cached decoded text; later calls for this slot return at the names check above.
        names[index] = new String(chars);
        return index;
    }

    private static Class resolveClass(long key) {
        // Makes sure the slot's name text is decoded before it is used as a class name.
        int index = resolveName(key);
        Object entry = resolved[index];

        try {
            if (entry instanceof String) {
                // Loads the class by the decoded name and replaces the String in resolved, so
                // later calls return the Class directly.
                Class type = Class.forName(names[index]);
                resolved[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Any lookup failure is rethrown unchecked, carrying only the original exception's
            // text.
            throw new RuntimeException(e.toString());
        }

        return (Class)entry;
    }

    // Reads "owner\bname\breturn...\b" descriptors and searches superclasses, then interfaces.
    private static Method resolveMethod(long key) {
        int index = resolveName(key);
        Object entry = resolved[index];
        if (!(entry instanceof String)) {
            // A slot already linked to a Method returns it without parsing.
            return (Method)entry;
        } else {
            String descriptor = names[index];
            // The owner token before the first separator is a base-36 key, resolved recursively
            // through resolveClass.
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int nameEnd = descriptor.indexOf(8, start);
            String methodName = descriptor.substring(start, nameEnd);
            // Counts the separators after the name: for type tokens "x\by\bz\b" the loop runs
            // three times, so typeCount is 3.
            int typeCount = -1;
            int position = nameEnd;

            do {
                ++typeCount;
                ++position;
            } while((position = descriptor.indexOf(8, position)) > -1);

            int parameterCount;
            // All tokens but the last are parameter types, so three tokens give two parameters and
            // one return type.
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            for(int i = 0; i < typeCount; ++i) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                // Every token is resolved into returnType, but only the first parameterCount are
                // stored as parameters, so the last token is left as the return type.
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            // First searches the owner and its superclass chain for a declared method with the
            // exact name, return type and parameter types.
            Class current = owner;
            while(true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolved[index] = method;
                    return method;
                }

                // The walk ends at java.lang.Object; reaching a null superclass before that
                // instead resolves the class for a fixed key and stops the first search.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(263561835120502L);
                    break;
                }
            }

            // Second pass: for the owner and each superclass, searches every directly implemented
            // interface and, recursively, the interfaces those extend.
            Class searched = owner;
            while(true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolved[index] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                // A null superclass is replaced by the class for the same fixed key, and the walk
                // continues from it.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(263561835120502L);
                }
            }

            // When neither search finds a match, the message lists the owner, return type, name
            // and parameter type names.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;
            while(i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
    }

    /**
     * Depth-first search: the type's own declared fields first, then each superinterface in
     * declaration order, returning the first match or null.
     */
    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Field found = findFieldInInterfaces(interfaces[i], name, fieldType);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Same depth-first order as findFieldInInterfaces, but for methods matched by
     * findDeclaredMethod.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Looks only at fields declared on this one type, with an exact name match and the identical
     * field type.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    /**
     * Looks only at methods declared on this one type; name, return type, parameter count and each
     * parameter type must all match exactly, with no widening or subtype matching.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = type.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declared = method.getParameterTypes();
                if (declared.length == parameterCount) {
                    int j = 0;
                    while(true) {
                        if (j >= parameterCount) {
                            return method;
                        }

                        // The first mismatched parameter rejects this method and moves to the next
                        // declared method.
                        if (declared[j] != parameterTypes[j]) {
                            break;
                        }

                        j++;
                    }
                }
            }
        }

        return null;
    }

    private static Field resolveField(long key) {
        int index = resolveName(key);
        Object entry = resolved[index];
        // A String in the slot means the field has not been linked yet; otherwise the cached Field
        // is returned.
        if (entry instanceof String) {
            String descriptor = names[index];
            // The descriptor is owner key, separator, field name, separator, type key; the type
            // key runs to the end of the string with no trailing separator.
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String fieldName = descriptor.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
            Class current = owner;

            while(true) {
                // At each level the class's own fields are checked before its interfaces, then the
                // walk moves to the superclass.
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    resolved[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Field found = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            resolved[index] = found;
                            return found;
                        }
                    }
                }

                // Throws once java.lang.Object has been checked without a match, naming the owner,
                // field type and name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    // A null superclass is replaced by the class for a fixed key so the walk can
                    // go on.
                    current = resolveClass(263561835120502L);
                }
            }
        } else {
            return (Field)entry;
        }
    }

    // The first character of the kind selects getter, setter, virtual, static or special access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        char code = kind.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            // Four code points mark field access and any other first character means a method;
            // among methods, only two code points choose virtual and static, and all others get
            // special invocation with the owner as caller.
            if (code != '\u00d5' && code != '\u00c5' && code != '\u00c4' && code != '\u00a3') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                // The lookup type is rebuilt from the resolved Method so it matches the
                // declaration exactly.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (code == '\u00d6') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (code == 'd') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (code == '\u00d5') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (code == '\u00c5') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (code == '\u00c4') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }

            // Adds an ignored long as the final parameter, so the handle accepts the trailing key
            // argument that every linked call site passes.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            // The error text names whichever member was resolved before the failure, or null if
            // resolution itself failed.
            builder.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            builder.append(" : ");
            builder.append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * First-call path for a site: the last argument is the Long key used to resolve the member.
     */
    private static Object link(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long)arguments[arguments.length - 1]).longValue());
            // Retargets the site to the resolved handle, cast to the site's type, so later calls
            // go straight to the member without coming back here.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Completes this first call by spreading the collected argument array into the
            // resolved handle.
            return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked generic cast is erased, so any Throwable, checked or not, is rethrown as is
     * without being wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Signature of the linker: lookup, site, kind, site type and the collected arguments,
     * returning Object.
     */
    private static MethodType linkerType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    private static MethodHandle linkerHandle() {
        // Slot 9 caches the linker handle, or the error from finding it, so the lookup happens at
        // most once per slot.
        Linkage linked = (Linkage)Linkage.cells.get(9);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = linkerType();
                // Looks up a static method of this class with the linker signature from
                // linkerType.
                MethodHandle handle = lookup.findStatic(ResultPanel.class, "", type);
                linked = Linkage.keep(9, handle, (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors and cached, so every later
                // call rethrows the same error.
                LinkageError failure = Linkage.failure(error);
                linked = Linkage.keep(9, null, failure);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * The new site's first target gathers all call arguments into an Object array and prepends
     * lookup, site, name and type, feeding the linker handle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle handle = linkerHandle().asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
            // The cast gives the collector handle exactly the site's type, which
            // MutableCallSite.setTarget requires.
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("");
            builder.append(" : ");
            builder.append(name);
            builder.append(" : ");
            builder.append(type.toString());
            throw new RuntimeException(builder.toString(), e);
        }
    }

    /**
     * Standard three-argument bootstrap signature: lookup, name and type, returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    private static MethodHandle stringBootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by all eight stringSite methods.
        Linkage linked = (Linkage)Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                MethodHandle handle = lookup.findStatic(ResultPanel.class, "", type);
                linked = Linkage.keep(1, handle, (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                LinkageError failure = Linkage.failure(error);
                linked = Linkage.keep(1, null, failure);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Each string site takes an int id and a long key and returns a String.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{int.class, long.class};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    private static String stringSite0(int id, long key) {
        // Slot 0 holds this site; the eight string sites use slots 0 and 2 to 8, since slot 1
        // holds the bootstrap handle and slot 9 the linker.
        Linkage linked = (Linkage)Linkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                // Builds the call site through the shared bootstrap handle; a LinkageError is
                // cached so later calls rethrow it from get.
                Object site = Linkage.site(stringBootstrapHandle(), lookup, "", type);
                linked = Linkage.keep(0, site, (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            MethodHandle target = site.getTarget();
            // invokeExact requires the target type to be exactly (int, long) to String, which
            // Linkage.site checked when the site was created.
            return (String)target.invokeExact(id, key);
        } catch (Throwable thrown) {
            // Rethrows the Throwable unchanged through the unchecked pass helper.
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite1(int id, long key) {
        // Same lazy pattern as stringSite0, cached in slot 2.
        Linkage linked = (Linkage)Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(stringBootstrapHandle(), lookup, "", type);
                linked = Linkage.keep(2, site, (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            MethodHandle target = site.getTarget();
            return (String)target.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite2(int id, long key) {
        // Same lazy pattern, cached in slot 3; used for the suffix after the rounded percentage.
        Linkage linked = (Linkage)Linkage.cells.get(3);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(stringBootstrapHandle(), lookup, "", type);
                linked = Linkage.keep(3, site, (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            MethodHandle target = site.getTarget();
            return (String)target.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite3(int id, long key) {
        // Same lazy pattern, cached in slot 4; used as the separator before each detail label.
        Linkage linked = (Linkage)Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(stringBootstrapHandle(), lookup, "", type);
                linked = Linkage.keep(4, site, (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            MethodHandle target = site.getTarget();
            return (String)target.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite4(int id, long key) {
        // Same lazy pattern, cached in slot 5; used before the equip score.
        Linkage linked = (Linkage)Linkage.cells.get(5);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(stringBootstrapHandle(), lookup, "", type);
                linked = Linkage.keep(5, site, (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            MethodHandle target = site.getTarget();
            return (String)target.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite5(int id, long key) {
        // Same lazy pattern, cached in slot 6; used after the equip score.
        Linkage linked = (Linkage)Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(stringBootstrapHandle(), lookup, "", type);
                linked = Linkage.keep(6, site, (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            MethodHandle target = site.getTarget();
            return (String)target.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite6(int id, long key) {
        // Same lazy pattern, cached in slot 7; used before the rank value.
        Linkage linked = (Linkage)Linkage.cells.get(7);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(stringBootstrapHandle(), lookup, "", type);
                linked = Linkage.keep(7, site, (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            MethodHandle target = site.getTarget();
            return (String)target.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String stringSite7(int id, long key) {
        // Same lazy pattern, cached in slot 8; used after the rank value.
        Linkage linked = (Linkage)Linkage.cells.get(8);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = stringSiteType();
                Object site = Linkage.site(stringBootstrapHandle(), lookup, "", type);
                linked = Linkage.keep(8, site, (LinkageError)null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            CallSite site = (CallSite)linked.get();
            MethodHandle target = site.getTarget();
            return (String)target.invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, stored once per slot in a
     * shared ten-slot array.
     */
    private static final class Linkage {
        /**
         * Slots are filled with compareAndSet, so once any thread stores a Linkage in a slot,
         * every caller reads that same Linkage.
         */
        @SuppressWarnings("all") static final AtomicReferenceArray cells = new AtomicReferenceArray(10);
        @SuppressWarnings("all") final Object value;
        @SuppressWarnings("all") final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // If two threads race, only the first Linkage is kept; both return the stored one, so
            // a losing thread drops its own value.
            cells.compareAndSet(cell, (Object)null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access, so a slot that failed to link keeps
         * failing.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs a bootstrap handle with the given arguments and requires a CallSite whose target
         * type equals the third argument, the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite site = (CallSite)made;
                    if (!site.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap only when its first parameter is a Lookup and it has at least two
         * parameters, then passes the result through an identity handle for the Class given as the
         * third argument.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class)arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the result is
         * IncompatibleClassChangeError, replaced by the matching error for access, missing method
         * or missing field failures.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                // The cause is the original exception's cause when there is one, otherwise the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the string sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
