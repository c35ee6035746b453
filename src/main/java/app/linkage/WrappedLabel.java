/*
 * Draws a text label and works out how much vertical space the drawing took. draw splits the text
 * into segments and hands each to drawText, which either centers it as one line or packs its words
 * into lines no wider than the limit and stacks them; the summed height is kept in extent. The
 * separator strings come from decodeText methods that each invoke a call site made once and cached
 * in a LinkageCell slot. Beside the drawing code sits a lookup layer: constants holds encoded
 * member descriptions that decodeEntry unpacks into decoded, resolveClass, resolveField and
 * resolveMethod parse them and swap in the found Class, Field or Method, and resolveHandle,
 * dispatch and bootstrap turn those into method handles behind MutableCallSites that relink
 * themselves after the first call.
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
 * Uses the text and size fields inherited from TextLabel5, and getX, getY, getWidth and getHeight,
 * to place each drawn line.
 */
public class WrappedLabel extends TextLabel5 {

    /**
     * A limit of exactly -1 means "use the label width" when wrapping; setLimit stores any other
     * value as it is.
     */
    private double limit = -1;
    /**
     * Shared by all the resolvers: a slot starts as an encoded String and is overwritten with the
     * resolved Class, Field or Method the first time it is looked up, so later lookups skip
     * parsing.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Parallel to constants: slot i holds the decoded form of constants[i], filled by decodeEntry,
     * and stays set after the constant is replaced by the object it names.
     */
    private static final String[] decoded = new String[5];
    /**
     * Height in pixels covered by the last draw call; it reads 0 until draw has run once.
     */
    private double extent = 0;
    private boolean wrap = true;
    private boolean shadowed;

    /**
     * The color is applied after the superclass constructor so it overrides whatever color that
     * constructor leaves.
     */
    public WrappedLabel(String text, double size, Color color) {
        super(text, size);
        setColor(color);
    }

    /**
     * Uses the renderer's cached width measure, the same one drawText uses to center a line
     * horizontally.
     */
    public double getTextWidth() {
        return getTextRenderer(size).getCachedStringWidth(text);
    }

    /**
     * Returns the renderer's getStringWidth value, the same quantity drawText uses as the vertical
     * step between wrapped lines.
     */
    public double getTextHeight() {
        return getTextRenderer(size).getStringWidth(text);
    }

    public void setTextColor(Color color) {
        setColor(color);
    }

    public void setValue(double value) {
        setText(String.valueOf(value));
    }

    public void setCentered(boolean centered) {
    }

    /** Whether a text too wide for the label breaks onto further lines; it does unless turned off. */
    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setShadowed(boolean shadowed) {
        this.shadowed = shadowed;
    }

    /**
     * All line drawing in this class goes through here, so the shadowed flag affects every wrapped
     * line as well as single lines.
     */
    private void drawLine(TextRenderer renderer, String line, double x, double y) {
        if (shadowed) {
            renderer.drawShadowedString(line, x, y, getColor());
        } else {
            renderer.drawStringPacked(line, x, y, getColor());
        }
    }

    public void setLimit(double limit) {
        this.limit = limit;
    }
    
    public double getLimit() {
        return limit;
    }
    
    public double getExtent() {
        return extent;
    }

    /**
     * Returns the height used as an int: one line step for unwrapped text, or the step times the
     * number of lines drawn. yOffset moves the whole block down, which lets draw stack segments.
     */
    private int drawText(String text, double yOffset) {
        TextRenderer tR;
        // The alternate layout takes its renderer from the alternate set on the current monitor;
        // both calls pass the label size.
        if (getAltLayout()) {
            tR = AppController.current.getMonitor().getAltRenderer(size, false);
        } else {
            tR = AppController.current.getMonitor().getRenderer(size, false);
        }

        // Wrapping only starts if the text contains the separator that decodeText2 yields;
        // otherwise the text is drawn as a single centered line below, however wide it is.
        if (wrap && text.contains(decodeText2(2489, 281995098049092L))) {
            // Each piece is a word to place; the split pattern comes from decodeText3, so it is a
            // regular expression as String.split requires.
            String bits[] = text.split(decodeText3(2490, 281995098049092L));
            double currentLength = 0;
            String currentString = "";
            double lineCount = 0;

            // This measure of the whole text is the vertical step for every line, not the width of
            // any one line.
            double widthOfString = tR.getStringWidth(text);
            for(String b : bits) {
                // The suffix from decodeText4 is measured together with the word so that the
                // spacing between words counts toward the line length.
                double wordLength = tR.getCachedStringWidth(b + decodeText4(2491, 281995098049092L));
                currentLength += wordLength;
                // wrap once the line exceeds the limit, or the label width when no limit is set
                if (currentLength > (getLimit() == -1 ? getWidth() : getLimit())) {
                    // The horizontal size of the line built so far, taken before the current word
                    // is added, so the word that overflowed moves to the next line.
                    double heightOfString = tR.getCachedStringWidth(currentString);
                    // Centers the line band vertically in the label, moved down by yOffset; with
                    // getY 0, height 40, step 12 and yOffset 0 the line goes at 0 + 0 + 20 - 6 =
                    // 14.
                    double y = getY() + yOffset + (getHeight() / 2) - (widthOfString / 2);
                    drawLine(tR, currentString, getX() + (getWidth()/2) - (heightOfString/2), y);

                    currentString = "";
                    lineCount += 1;
                    // Moves the next line down by one step; lineCount tracks how many lines were
                    // flushed inside the loop.
                    yOffset += widthOfString;
                    // The new line starts with the word that caused the overflow, so its length
                    // seeds the running total instead of zero.
                    currentLength = wordLength;
                }
                // The word is appended with the decodeText5 suffix whether or not a line was just
                // flushed.
                currentString += b + decodeText5(2492, 281995098049092L);
            }
            // When the whole text measures zero, the step is measured again from the decodeText6
            // string before the last line is placed and the total height is computed.
            if (widthOfString == 0) {
                widthOfString = tR.getStringWidth(decodeText6(2493, 281995098049092L));
            }

            // The last partial line is always drawn, even when it holds only the words left after
            // the last break.
            double heightOfString = tR.getCachedStringWidth(currentString);
            double y = getY() + yOffset + (getHeight() / 2) - (widthOfString / 2);
            drawLine(tR, currentString, getX() + (getWidth()/2) - (heightOfString/2), y);

            // Total height is the step times all lines: with a step of 12 and two breaks in the
            // loop, (int)(12 * 3) = 36.
            return (int) (widthOfString * (lineCount + 1));
        }

        // Single-line path: the first measure is the vertical step and the second the horizontal
        // size, as in the wrapping path.
        double widthOfString = tR.getStringWidth(text);
        double heightOfString = tR.getCachedStringWidth(text);

        double y = getY() + yOffset + (getHeight() / 2) - (widthOfString / 2);
        // Horizontal centering: with getX 100, width 200 and a line measuring 80, the line starts
        // at 100 + 100 - 40 = 160.
        drawLine(tR, text, getX() + (getWidth()/2) - (heightOfString/2), y);

        return (int) widthOfString;
    }

    @Override
    public double measureHeight() {
        return super.measureHeight();
    }

    /**
     * When the text contains the decodeText0 separator, each part split by the decodeText1 pattern
     * is drawn under the one before, and extent becomes the sum of their heights; otherwise the
     * whole text is drawn once from offset 0.
     */
    @Override
    public void draw() {
        if (text.contains(decodeText0(2487, 281995098049092L))) {
            String bits[] = text.split(decodeText1(2488, 281995098049092L));
            int yOS2 = 0;
            for(String b : bits) {
                // Each segment starts where the last one ended: heights 12 and 24 give offsets 0
                // and 12, and extent ends at 36.
                yOS2 += drawText(b, yOS2);
            }
            this.extent = yOS2;
        } else {
            this.extent = drawText(text, 0);
        }
    }

    static {
        // Runs when the class initializes, after the constants and decoded arrays declared above
        // it exist, so slot 1 is filled before any resolver can read it.
        initConstants();
    }

    /**
     * Checks the type's own declared methods first, then walks its superinterfaces depth first in
     * getInterfaces order, returning the first match or null.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method found = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (found != null) {
            return found;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method inherited = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (inherited != null) {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    // Decodes the obfuscated constant selected by the key in place and returns its index.
    private static int decodeEntry(long key) {
        // The top 18 bits of the key pick the table slot, bits 42 to 47 pick the shift through the
        // switch below, and the low 42 bits hold six 7-bit mask values.
        int index = (int)(key >>> 46);
        // A slot is decoded at most once; after that the cached result is reused and the key's
        // other bits are ignored.
        if (decoded[index] != null) {
            return index;
        } else {
            Object entry = constants[index];
            if (entry instanceof String) {
                int shift;
                // The 6-bit selector maps each of the values 0 to 63 to a different shift from 0
                // to 63; the default branch covers 63.
                switch((int)(key >>> 42 & 63L)) {
                    case 0:
                        shift = 35;
                        break;
                    case 1:
                        shift = 60;
                        break;
                    case 2:
                        shift = 27;
                        break;
                    case 3:
                        shift = 32;
                        break;
                    case 4:
                        shift = 25;
                        break;
                    case 5:
                        shift = 54;
                        break;
                    case 6:
                        shift = 42;
                        break;
                    case 7:
                        shift = 7;
                        break;
                    case 8:
                        shift = 17;
                        break;
                    case 9:
                        shift = 46;
                        break;
                    case 10:
                        shift = 37;
                        break;
                    case 11:
                        shift = 6;
                        break;
                    case 12:
                        shift = 50;
                        break;
                    case 13:
                        shift = 52;
                        break;
                    case 14:
                        shift = 57;
                        break;
                    case 15:
                        shift = 10;
                        break;
                    case 16:
                        shift = 58;
                        break;
                    case 17:
                        shift = 11;
                        break;
                    case 18:
                        shift = 15;
                        break;
                    case 19:
                        shift = 59;
                        break;
                    case 20:
                        shift = 8;
                        break;
                    case 21:
                        shift = 16;
                        break;
                    case 22:
                        shift = 4;
                        break;
                    case 23:
                        shift = 41;
                        break;
                    case 24:
                        shift = 44;
                        break;
                    case 25:
                        shift = 55;
                        break;
                    case 26:
                        shift = 34;
                        break;
                    case 27:
                        shift = 36;
                        break;
                    case 28:
                        shift = 1;
                        break;
                    case 29:
                        shift = 43;
                        break;
                    case 30:
                        shift = 38;
                        break;
                    case 31:
                        shift = 63;
                        break;
                    case 32:
                        shift = 48;
                        break;
                    case 33:
                        shift = 19;
                        break;
                    case 34:
                        shift = 23;
                        break;
                    case 35:
                        shift = 29;
                        break;
                    case 36:
                        shift = 9;
                        break;
                    case 37:
                        shift = 26;
                        break;
                    case 38:
                        shift = 56;
                        break;
                    case 39:
                        shift = 40;
                        break;
                    case 40:
                        shift = 61;
                        break;
                    case 41:
                        shift = 49;
                        break;
                    case 42:
                        shift = 24;
                        break;
                    case 43:
                        shift = 33;
                        break;
                    case 44:
                        shift = 22;
                        break;
                    case 45:
                        shift = 20;
                        break;
                    case 46:
                        shift = 14;
                        break;
                    case 47:
                        shift = 51;
                        break;
                    case 48:
                        shift = 0;
                        break;
                    case 49:
                        shift = 12;
                        break;
                    case 50:
                        shift = 31;
                        break;
                    case 51:
                        shift = 28;
                        break;
                    case 52:
                        shift = 2;
                        break;
                    case 53:
                        shift = 30;
                        break;
                    case 54:
                        shift = 5;
                        break;
                    case 55:
                        shift = 45;
                        break;
                    case 56:
                        shift = 3;
                        break;
                    case 57:
                        shift = 53;
                        break;
                    case 58:
                        shift = 47;
                        break;
                    case 59:
                        shift = 13;
                        break;
                    case 60:
                        shift = 62;
                        break;
                    case 61:
                        shift = 18;
                        break;
                    case 62:
                        shift = 39;
                        break;
                    default:
                        shift = 21;
                }

                int[] mask = new int[6];

                int pos;
                for(pos = 0; pos < mask.length; ++pos) {
                    // Mask values are taken from the high group down and reduced by the shift
                    // modulo 128; a group of 10 with shift 35 gives 10 - 35 = -25, then 103.
                    mask[pos] = (int)(key >>> 7 * (5 - pos) & 127L) - shift;
                    if (mask[pos] < 0) {
                        mask[pos] += 128;
                    }
                }

                char[] chars = ((String)entry).toCharArray();

                // Characters are XORed with the six mask values in turn, so character 6 reuses
                // mask 0.
                for(pos = 0; pos < chars.length; ++pos) {
                    int value = mask[pos % mask.length];
                    // A zero mask value ends decoding there, leaving that character and all after
                    // it as they were.
                    if (value == 0) {
                        break;
                    }

                    chars[pos] = (char)(chars[pos] ^ value);
                }

                // Only String entries get a decoded form; a slot already holding a resolved object
                // keeps the decoded text it got before.
                decoded[index] = new String(chars);
            }

            return index;
        }
    }

    public WrappedLabel(String text, double size) {
        super(text, size);
    }

    /**
     * Matches on exact name and on identical field type; only fields declared by this type are
     * checked, not inherited ones.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
                return fields[i];
            }
        }

        return null;
    }

    /**
     * Same search order as findMethodInInterfaces: own declared fields first, then each
     * superinterface depth first.
     */
    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field found = findDeclaredField(type, name, fieldType);
        if (found != null) {
            return found;
        } else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Field inherited = findFieldInInterfaces(interfaces[i], name, fieldType);
                    if (inherited != null) {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Returns the cached Field when the slot was already resolved; otherwise parses the decoded
     * text into owner class, field name and field type, searches for the field and caches it in
     * the slot.
     */
    private static Field resolveField(long key) {
        int index = decodeEntry(key);
        Object entry = constants[index];
        if (!(entry instanceof String)) {
            return (Field)entry;
        } else {
            String spec = decoded[index];
            // Character code 8 separates the parts: owner key, field name, then a type key that
            // runs to the end of the text.
            int sep = spec.indexOf(8);
            // Class parts are base-36 numbers that are themselves keys into the constants table,
            // resolved through resolveClass.
            long classKey = Long.parseLong(spec.substring(0, sep), 36);
            Class owner = resolveClass(classKey);
            sep = sep + 1;
            int nameEnd = spec.indexOf(8, sep);
            String fieldName = spec.substring(sep, nameEnd);
            int typeStart = nameEnd + 1;
            long typeKey = Long.parseLong(spec.substring(typeStart), 36);
            Class fieldType = resolveClass(typeKey);
            Class current = owner;

            // Searches the class, then its interfaces, then moves to the superclass, so a field
            // declared on a class wins over one on an interface of the same class.
            while(true) {
                Field found = findDeclaredField(current, fieldName, fieldType);
                if (found != null) {
                    // Caching the Field in the shared slot makes later calls with the same key
                    // return at the first check.
                    constants[index] = found;
                    return found;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            constants[index] = inherited;
                            return inherited;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ");
                    message.append(owner.getName());
                    message.append(' ');
                    message.append(fieldType.getName());
                    message.append(' ');
                    message.append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    // A type with no superclass, such as an interface, continues the search from
                    // the class resolved for this fixed key rather than stopping.
                    current = resolveClass(226366919035223L);
                }
            }
        }
    }

    /**
     * Slots 0, 2, 3 and 4 start as String entries that decodeEntry handles on first use; slot 1 is
     * set up as already resolved.
     */
    private static void initConstants() {
        Object[] table = constants;
        table[0] = "";
        // Because slot 1 holds a Class and has its decoded text set, decodeEntry returns at once
        // for it and resolveClass hands back int.class without calling Class.forName.
        table[1] = Integer.TYPE;
        decoded[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /**
     * Loads a class by its decoded name the first time and caches the Class in the slot; any
     * loading failure becomes a RuntimeException holding only the exception text.
     */
    private static Class resolveClass(long key) {
        int index = decodeEntry(key);
        Object entry = constants[index];

        Class newclass;
        try {
            if (entry instanceof String) {
                newclass = Class.forName(decoded[index]);
                constants[index] = newclass;
                return newclass;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        newclass = (Class)entry;
        return newclass;
    }

    /**
     * A method matches only on exact name, an identical return type, the same parameter count and
     * identical parameter types; the first match in getDeclaredMethods order is returned.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = type.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] actualTypes = methods[i].getParameterTypes();
                if (actualTypes.length == paramCount) {
                    boolean matches = true;

                    for(int p = 0; matches && p < paramCount; ++p) {
                        if (actualTypes[p] != paramTypes[p]) {
                            matches = false;
                        }
                    }

                    if (matches) {
                        return methods[i];
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs on a call site's first use: the last argument must be a Long key naming the member,
     * which is resolved, installed as the site's new target and then called with all the
     * arguments.
     */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Relinking the site means later calls go straight to the member handle and do not
            // pass through dispatch again.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The unadapted handle is spread over the Object array, including the trailing key,
            // which the handle ignores.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrow lets the original Throwable escape unchanged, checked or not, rather than
            // being wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Builds a MutableCallSite whose first target gathers all call arguments into an Object array
     * and passes them, after lookup, site, name and type, to the static method of this class found
     * by bootstrapHandle1.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // Failures are wrapped with the call-site name and type in the message and the
            // original exception as cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // kind is compared against character codes: 213, 241, 111 and 119 select field access, any
        // other code a method.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        MethodHandle handle;
        try {
            if (kind != 213 && kind != 241 && kind != 111 && kind != 119) {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // For methods 251 gives a virtual lookup, 164 a static one, and any other code a
                // special (non-virtual) lookup with the owner as the calling class.
                if (kind == 251) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 164) {
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                // For fields 213 gives an instance getter, 241 an instance setter, 111 a static
                // getter, and the remaining code 119 a static setter.
                if (kind == 213) {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 241) {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == 111) {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }

            // The call site passes a trailing long key that the member does not take, so a long
            // parameter is dropped at the last position to make the handle accept and ignore it.
            MethodHandle result = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
            return result;
        } catch (Exception e) {
            // The message carries the exception class, the member being resolved (or " null " when
            // neither was found) and the exception text.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName());
            message.append(" : ");
            message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            message.append(" : ");
            message.append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Throws the given Throwable with its static type erased so checked exceptions pass without a
     * throws clause; the RuntimeException return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Parses the decoded text as owner key, method name, then base-36 type keys each followed by
     * the code-8 separator, where the final key is the return type; the found Method is cached in
     * the slot.
     */
    private static Method resolveMethod(long key) {
        int index = decodeEntry(key);
        Object entry = constants[index];
        if (!(entry instanceof String)) {
            return (Method)entry;
        } else {
            String spec = decoded[index];
            int sep = spec.indexOf(8);
            long classKey = Long.parseLong(spec.substring(0, sep), 36);
            Class owner = resolveClass(classKey);
            sep = sep + 1;
            int nameEnd = spec.indexOf(8, sep);
            String methodName = spec.substring(sep, nameEnd);
            int typeCount = -1;
            int pos = nameEnd;

            // Counts separators after the name: for "X", 8, "m", 8, "a", 8, "b", 8, the count is
            // 2, so there is one parameter of type a and the return type is b.
            do {
                ++typeCount;
                ++pos;
            } while((pos = spec.indexOf(8, pos)) > -1);

            // With only one type listed the method takes no parameters and paramTypes is empty.
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int start = nameEnd + 1;

            // the last listed type is the return type
            for(int t = 0; t < typeCount; ++t) {
                int end = spec.indexOf(8, start);
                String part = spec.substring(start, end);
                long typeKey = Long.parseLong(part, 36);
                returnType = resolveClass(typeKey);
                if (t < paramCount) {
                    paramTypes[t] = returnType;
                }

                start = end + 1;
            }

            // First pass: declared methods of the owner and each superclass up to
            // java.lang.Object; interfaces are not checked in this pass.
            Class current = owner;

            while(true) {
                Method found = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (found != null) {
                    constants[index] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // A type with no superclass ends the first pass after resolving the class for this
                // fixed key.
                if (current == null) {
                    resolveClass(226366919035223L);
                    break;
                }
            }

            // Second pass: starting again at the owner, each class's interfaces are searched depth
            // first, moving up the superclass chain until java.lang.Object.
            Class searched = owner;

            while(true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method inherited = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (inherited != null) {
                            constants[index] = inherited;
                            return inherited;
                        }
                    }
                }

                // The failure message is written as a signature, for example
                // "NoSuchMethodException in Owner R m(A, B)".
                if (searched.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchMethodException in ");
                    message.append(owner.getName());
                    message.append(' ');
                    message.append(returnType.getName());
                    message.append(' ');
                    message.append(methodName);
                    message.append('(');

                    int p = 0;
                    while (p < paramCount) {
                        message.append(paramTypes[p].getName());
                        if (++p < paramCount) {
                            message.append(", ");
                        }
                    }

                    message.append(')');
                    throw new RuntimeException(message.toString());
                }

                searched = searched.getSuperclass();
                if (searched == null) {
                    searched = resolveClass(226366919035223L);
                }
            }
        }
    }

    /**
     * Holds the one-time result of a linkage step, either a value or the LinkageError it raised,
     * so each slot's setup runs once and a failure is rethrown the same way on every later call.
     */
    private static final class LinkageCell {

        /**
         * Nine slots: 0 and 2, 4, 5, 6, 7, 8 hold call sites for the decodeText methods, 1 and 3
         * hold the two bootstrap handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored, so when threads race each gets the winner's
         * result, not its own.
         */
        static LinkageCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }

        /**
         * A cell that recorded an error rethrows that same error object on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals the MethodType given as
         * the third argument; Errors pass through and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object res = boot.invokeWithArguments(args);
                if (!(res instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType type = ((CallSite) res).getTarget().type();
                // The check matters because the decodeText callers use invokeExact, which needs
                // the target type to match (int, long) String exactly.
                if (!type.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return res;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle of the Class in the third argument, which casts it
         * to that type.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object res = boot.invokeWithArguments(args);
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(res);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError, reusing a LinkageError
         * cause when there is one.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing-method and missing-field cases, and the last matching check wins.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same erased-type throw as rethrow, used by the decodeText methods to pass on whatever
         * the call-site target throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links a call site of type (int, long) String through bootstrapHandle0 on first use, caches
     * it in slot 0, and calls its target with the two arguments.
     */
    private static String decodeText0(int i, long x) {
        LinkageCell res = LinkageCell.cells.get(0);
        if (res == null) {
            try {
                // A LinkageError during linking is stored in the slot, so later calls rethrow it
                // instead of trying to link again.
                res = LinkageCell.keep(0, LinkageCell.site(WrappedLabel.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedLabel.decodeType()), null);
            } catch (LinkageError e) {
                res = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape; the String cast and the two
            // primitive arguments provide it.
            return (String) ((CallSite) res.get()).getTarget().invokeExact(i, x);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Finds, once, a static method of this class with the bootstrap shape (Lookup, String,
     * MethodType) CallSite and caches the handle or the mapped error in slot 1; every decodeText
     * method shares it.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell res = LinkageCell.cells.get(1);
        if (res == null) {
            try {
                res = LinkageCell.keep(1, MethodHandles.lookup().findStatic(WrappedLabel.class, "", WrappedLabel.bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                res = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                res = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) res.get();
    }

    /**
     * The bootstrap method type that bootstrapHandle0 looks up.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    /**
     * The call-site type that every decodeText method links and invokes.
     */
    private static MethodType decodeType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking and call as decodeText0, cached in slot 2.
     */
    private static String decodeText1(int i, long x) {
        LinkageCell res = LinkageCell.cells.get(2);
        if (res == null) {
            try {
                res = LinkageCell.keep(2, LinkageCell.site(WrappedLabel.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedLabel.decodeType()), null);
            } catch (LinkageError e) {
                res = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.get()).getTarget().invokeExact(i, x);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Finds, once, the static method of this class with the invokeType shape used as bootstrap's
     * first target, caching it or the mapped error in slot 3.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell res = LinkageCell.cells.get(3);
        if (res == null) {
            try {
                res = LinkageCell.keep(3, MethodHandles.lookup().findStatic(WrappedLabel.class, "", WrappedLabel.invokeType()), null);
            } catch (ReflectiveOperationException e) {
                res = LinkageCell.keep(3, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                res = LinkageCell.keep(3, null, e);
            }
        }
        return (MethodHandle) res.get();
    }

    /**
     * The shape of dispatch: lookup, call site, name, type and the collected argument array,
     * returning Object.
     */
    private static MethodType invokeType() {
        Class<?>[] types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Same linking and call as decodeText0, cached in slot 4.
     */
    private static String decodeText2(int i, long x) {
        LinkageCell res = LinkageCell.cells.get(4);
        if (res == null) {
            try {
                res = LinkageCell.keep(4, LinkageCell.site(WrappedLabel.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedLabel.decodeType()), null);
            } catch (LinkageError e) {
                res = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.get()).getTarget().invokeExact(i, x);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same linking and call as decodeText0, cached in slot 5.
     */
    private static String decodeText3(int i, long x) {
        LinkageCell res = LinkageCell.cells.get(5);
        if (res == null) {
            try {
                res = LinkageCell.keep(5, LinkageCell.site(WrappedLabel.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedLabel.decodeType()), null);
            } catch (LinkageError e) {
                res = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.get()).getTarget().invokeExact(i, x);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same linking and call as decodeText0, cached in slot 6.
     */
    private static String decodeText4(int i, long x) {
        LinkageCell res = LinkageCell.cells.get(6);
        if (res == null) {
            try {
                res = LinkageCell.keep(6, LinkageCell.site(WrappedLabel.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedLabel.decodeType()), null);
            } catch (LinkageError e) {
                res = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.get()).getTarget().invokeExact(i, x);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same linking and call as decodeText0, cached in slot 7.
     */
    private static String decodeText5(int i, long x) {
        LinkageCell res = LinkageCell.cells.get(7);
        if (res == null) {
            try {
                res = LinkageCell.keep(7, LinkageCell.site(WrappedLabel.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedLabel.decodeType()), null);
            } catch (LinkageError e) {
                res = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.get()).getTarget().invokeExact(i, x);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Same linking and call as decodeText0, cached in slot 8, the last slot of the nine.
     */
    private static String decodeText6(int i, long x) {
        LinkageCell res = LinkageCell.cells.get(8);
        if (res == null) {
            try {
                res = LinkageCell.keep(8, LinkageCell.site(WrappedLabel.bootstrapHandle0(), MethodHandles.lookup(), "", WrappedLabel.decodeType()), null);
            } catch (LinkageError e) {
                res = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) res.get()).getTarget().invokeExact(i, x);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }
}
