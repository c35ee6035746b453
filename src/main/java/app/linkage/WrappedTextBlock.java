/*
 * Wraps a label's text into lines that fit a maximum width and draws them one below another. It
 * also measures the widest line and the total height as it draws. wrapLines splits the text,
 * breakLines fills each line greedily and cuts over-wide words, and layoutWords draws the cached
 * result on each draw call. The split delimiters come from the decodeText helpers, which link
 * lazily built call sites cached per slot in CallSiteCell. The static __TYPE_TABLE and
 * __METHOD_CACHE arrays hold lazily decoded descriptors and the Class, Method or Field objects
 * resolved from them.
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * text label that wraps its text into lines no wider than a maximum width
 */
public class WrappedTextBlock extends TextLabel {

    /**
     * When true, layoutWords draws each line with drawString; when false it uses drawStringPacked.
     */
    private boolean justified;
    private boolean enabled;
    /**
     * Chooses the renderer: the alternate renderer when true, the regular one when false, in both
     * wrapLines and layoutWords.
     */
    private boolean wrapping;
    /**
     * Horizontal offset added to getX() for every drawn line; only the five-argument constructor
     * sets a nonzero value.
     */
    private double indent;

    /**
     * Cached result of breakLines; null means it must be rebuilt on the next wrapLines call, and
     * only setText resets it.
     */
    private List<String> wrappedLines;
    /**
     * Sum of the vertical advances of all lines at the last layoutWords call; stays 0 until the
     * first draw.
     */
    private double totalHeight;
    /**
     * Widest line seen across draws; layoutWords only raises it and never lowers it, so it does
     * not shrink when the text gets shorter.
     */
    private double maxLineWidth;
    private double maxWidth;
    private Color color = Palette.TEXT;

    /**
     * Leaves wrapping false and the color at Palette.TEXT; maxWidth stays 0 until setMaxWidth is
     * called.
     */
    public WrappedTextBlock(String text, double size) {
        super(text, size);
        totalHeight = 0;
        indent = 0;
        enabled = true;

        justified = false;
    }

    /**
     * Reports the widest wrapped line rather than the unwrapped text width, so it is 0 before the
     * first draw.
     */
    @Override
    public double getTextWidth() {
        return maxLineWidth;
    }

    /**
     * Returns the stacked height of the lines from the last draw, the same value getLineHeight
     * gives.
     */
    @Override
    public double measurePaddedWidth() {
        return totalHeight;
    }

    /**
     * Left empty, so nothing is recomputed per update; wrapping happens lazily in wrapLines and
     * measuring in draw.
     */
    @Override
    public void update() {
    }

    public double getMaxWidth() {
        return maxWidth;
    }

    /** The height of all the wrapped lines at the last draw. */
    public double getLineHeight() {
        return totalHeight;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public Color getColor() {
        return color;
    }

    public void setJustified(boolean justified) {
        this.justified = justified;
    }

    /**
     * Returns the cached wrapped lines, building them on first use after construction or setText.
     * A later change to maxWidth or to the wrapping flag is not seen until the cache is cleared.
     */
    public List<String> wrapLines() {
        if (wrappedLines == null) {
            TextRenderer renderer;
            // The same flag picks the renderer in layoutWords, so widths measured here match the
            // font used when drawing.
            if (wrapping) {
                renderer = AppController.current.getMonitor().getAltRenderer(fontSize, false);
            } else {
                renderer = AppController.current.getMonitor().getRenderer(fontSize, false);
            }

            // The text is first split on a delimiter returned by decodeText0, and each resulting
            // piece is wrapped on its own by breakLines.
            wrappedLines = breakLines(Arrays.asList(this.text.split(decodeText0(4594, 282092702700408L))), renderer);
        }
        return wrappedLines;
    }

    /**
     * Greedy line filler. For each input line it walks the words, appends a word plus a separator
     * while the current line, that word and the next word together stay under maxWidth, and
     * otherwise closes the line. Any word wider than maxWidth is cut in two, and the whole output
     * is wrapped again until no cut happens.
     */
    private ArrayList<String> breakLines(List<String> lines, TextRenderer renderer) {
        ArrayList<String> newInput = new ArrayList();

        // Set once any word is cut, which causes the whole output list to be passed through
        // breakLines again.
        boolean dangling = false;
        for (String line : lines) {
            // Words are split on the delimiter returned by decodeText1; decodeText2 supplies the
            // separator appended between words kept on the same line.
            String[] words = line.split(decodeText1(4592, 282092702700408L));
            String currentString = "";

            for (int i = 0; i < words.length; i++) {
                String word = words[i];

                double currentWordLength = renderer.getCachedStringWidth(word);
                // Example: maxWidth 100, a 10-character word measuring 250 gives scale 0.4 and
                // overhang 4. The word becomes a 4-character piece and a 6-character piece, each
                // added as its own line. The next recursive pass cuts the second piece again if it
                // is still too wide.
                if (currentWordLength > getMaxWidth()) {
                    //cut word at point of overflow
                    dangling = true;
                    double scale = getMaxWidth() / currentWordLength;
                    int overhang = (int) (word.length() * scale);

                    String firstHalf = word.substring(0, overhang);
                    String secondHalf = word.substring(overhang);
                    newInput.add(firstHalf);
                    newInput.add(secondHalf);
                } else {

                    // The last word of a line has no successor to look ahead to, so it always
                    // joins the current string and closes the line.
                    if (i < words.length - 1) {
                        double nextWordLength = renderer.getCachedStringWidth(words[i + 1]);
                        double wordLength = currentWordLength;
                        double currentLineLength = renderer.getCachedStringWidth(currentString);

                        // Looks one word ahead. Example: maxWidth 100, a line so far of 40, a word
                        // of 20 and a next word of 30 give 90 < 100, so the word is kept and the
                        // line stays open. With a next word of 45 the sum is 105, so the line
                        // closes after this word.
                        if (wordLength + currentLineLength + nextWordLength < getMaxWidth()) {
                            currentString += word + decodeText2(4593, 282092702700408L);
                        } else {

                            // Trimming removes the trailing separator left by earlier appends
                            // before the line is stored.
                            currentString = currentString + word;
                            currentString = currentString.trim();

                            newInput.add(currentString);
                            currentString = "";
                        }
                    } else {
                        // Closes the line with the final word untrimmed; it is added even when
                        // currentString was just emptied, so the last word can form a line alone.
                        currentString += word;
                        newInput.add(currentString);
                    }
                }
            }
        }
        // Recursion ends only on a pass with no cut. Each pass re-splits the stored lines into
        // words, so already filled lines are filled again with the same rules.
        if (dangling) {
            return breakLines(newInput, renderer);
        }
        return newInput;
    }

    /**
     * sets max width that the label can occupy
     */
    public void setMaxWidth(double newMax) {
        this.maxWidth = newMax;
    }

    @Override
    public void draw() {
        super.draw();
        // Layout runs after the base label has drawn, and is the only place totalHeight and
        // maxLineWidth are updated.
        layoutWords();
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Clears the cached wrapping so the next wrapLines call wraps the new text.
        wrappedLines = null;
    }

    /**
     * flows words to column
     * limits with column maxWidth
     */
    private void layoutWords() {

        TextRenderer renderer;

        if (wrapping) {
            renderer = AppController.current.getMonitor().getAltRenderer(fontSize, false);
        } else {
            renderer = AppController.current.getMonitor().getRenderer(fontSize, false);
        }


        // Despite its name this is the running y coordinate, starting at the label's top and
        // advanced after each line.
        double currentString = getY();

        for (String s : wrapLines()) {

            double y = currentString;
            double x = getX() + indent;
            // Justified mode uses drawString; the default uses drawStringPacked. Both get the same
            // position and color.
            if (justified) {
                renderer.drawString(s, x, y, getColor());
            } else renderer.drawStringPacked(s, x, y, getColor());

            // The line advance is whatever getStringWidth returns for the line, so totalHeight is
            // the sum of those values over all lines.
            currentString += renderer.getStringWidth(s);


            double currentWidth = renderer.getCachedStringWidth(s);
            // Width comes from the cached measurement, the same source breakLines used when
            // filling lines.
            if (currentWidth > maxLineWidth) {
                maxLineWidth = currentWidth;
            }
        }
        // Height is measured relative to getY(). For example, three lines advancing 12 each give
        // 36.
        totalHeight = currentString - getY();
    }

    public void setEnabled(boolean t) {
        this.enabled = t;
    }

    /**
     * Like the two-argument constructor but sets the color and the renderer choice; indent stays
     * 0.
     */
    public WrappedTextBlock(String text, double size, Color color, boolean enableAltView) {

        super(text, size);
        totalHeight = 0;
        indent = 0;
        enabled = true;
        justified = false;
        setColor(color);
        wrapping = enableAltView;
    }

    /**
     * Same as the four-argument constructor plus a horizontal indent applied to every drawn line.
     */
    public WrappedTextBlock(String text, double size, Color color, boolean enableAltView, double indent) {

        super(text, size);
        totalHeight = 0;
        enabled = true;
        justified = false;
        setColor(color);
        wrapping = enableAltView;
        this.indent = indent;
    }

    @Override
    public void setAltLayout(boolean enable) {

        this.wrapping = enable;
    }
    /**
     * Per-slot decoded descriptors: a class name, or a member spec whose parts are separated by
     * char code 8. A slot becomes non-null once __getIndex decodes it.
     */
    private static final String[] __TYPE_TABLE = new String[5];
    /**
     * Per-slot state. A String is an encoded entry not yet resolved; otherwise it holds the
     * resolved Class, Method or Field, or, for slot 1, the primitive int class set at init.
     */
    private static final Object[] __METHOD_CACHE = new Object[5];

    /**
     * Resolves a slot to a Class, loading it by name from the decoded descriptor the first time
     * and storing it back, so Class.forName runs at most once per slot. Any failure is rethrown as
     * a RuntimeException carrying only the exception's text.
     */
    private static Class __getClass(long key) {
        int index = __getIndex(key);
        Object cached = __METHOD_CACHE[index];

        try {
            // A non-String entry is already resolved, so it is returned as is, with no name
            // lookup.
            if (cached instanceof String) {
                cached = Class.forName(__TYPE_TABLE[index]);
                __METHOD_CACHE[index] = cached;
                return (Class) cached;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) cached;
    }

    /**
     * Scans only the methods declared directly on owner for an exact match on name, return type
     * and each parameter type by identity. It returns the first match, or null, without looking at
     * superclasses.
     */
    private static Method __findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int i = 0;

        for (int count = methods.length; i < count; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == paramCount) {
                    int j = 0;

                    while (true) {
                        if (j >= paramCount) {
                            return method;
                        }

                        if (types[j] != paramTypes[j]) {
                            break;
                        }

                        ++j;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Depth-first search of owner and then each interface it extends, recursively; the first match
     * in declaration order wins.
     */
    private static Method __findMethodInInterfaces(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = __findMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    method = __findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    // resolves the method described by the decoded entry, searching superclasses first, then interfaces
    private static Method __getMethod(long key) {
        // On the first call for a slot this parses the decoded spec, finds the method and caches
        // it, so later calls return the cached Method directly.
        int index = __getIndex(key);
        Object cached = __METHOD_CACHE[index];
        if (cached instanceof String) {
            String spec = __TYPE_TABLE[index];
            // The spec is owner key, name, then one base-36 class key per type, each followed by a
            // char-8 separator; the last type is the return type.
            int end = spec.indexOf(8);
            Class owner = __getClass(Long.parseLong(spec.substring(0, end), 36));
            int start = end + 1;
            end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            int typeCount = -1;

            // Counts the type keys after the name. Example: owner, name, A, R each followed by a
            // separator gives typeCount 2, so one parameter (A) and return type R.
            do {
                ++typeCount;
                ++end;
                end = spec.indexOf(8, end);
            } while (end > -1);

            // Every type key but the last is a parameter, so the array has typeCount - 1 slots.
            Class[] paramTypes = new Class[typeCount - 1];
            Class returnType = null;
            int pos = start + name.length() + 1;

            // Each key read is stored into returnType, so after the loop it holds the final key,
            // while the earlier ones fill paramTypes in order.
            for (int i = 0; i < typeCount; ++i) {
                int next = spec.indexOf(8, pos);
                returnType = __getClass(Long.parseLong(spec.substring(pos, next), 36));
                if (i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }

                pos = next + 1;
            }

            Class current = owner;

            // First pass: declared methods of owner and each superclass up to java.lang.Object.
            while (true) {
                Method method = __findMethod(current, name, returnType, paramTypes.length, paramTypes);
                if (method != null) {
                    __METHOD_CACHE[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                // A null superclass ends this pass after loading the class held in a fixed slot.
                if ((current = current.getSuperclass()) == null) {
                    __getClass(267447678875841L);
                    break;
                }
            }

            // Second pass: interfaces of owner and of each superclass, searched recursively, in
            // case the method is only declared on an interface.
            current = owner;

            while (true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = __findMethodInInterfaces(interfaces[i], name, returnType, paramTypes.length, paramTypes);
                        if (method != null) {
                            __METHOD_CACHE[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                // When the chain ends before java.lang.Object, the walk continues from the class
                // held in a fixed slot.
                if ((current = current.getSuperclass()) == null) {
                    current = __getClass(267447678875841L);
                }
            }

            // Reaching here means neither pass found the method; the message lists owner, return
            // type, name and parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for (int i = 0; i < paramTypes.length; ++i) {
                message.append(paramTypes[i].getName());
                if (i + 1 < paramTypes.length) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method) cached;
        }
    }

    /**
     * Exact match on name and type among fields declared directly on owner; inherited fields are
     * not checked here.
     */
    private static Field __findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int i = 0;

        for (int count = fields.length; i < count; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    /**
     * Checks owner first, then recurses through the interfaces it extends, returning the first
     * match.
     */
    private static Field __findFieldInInterfaces(Class owner, String name, Class type) {
        Field field = __findField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = __findFieldInInterfaces(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    // resolves the field described by the decoded entry, walking up the class hierarchy
    private static Field __getField(long key) {
        // Resolves once per slot and caches the Field, so the spec is parsed only on the first
        // call.
        int index = __getIndex(key);
        Object cached = __METHOD_CACHE[index];
        if (cached instanceof String) {
            String spec = __TYPE_TABLE[index];
            // The spec is owner key, name and type key, separated by char code 8; the type key
            // runs to the end of the string.
            int end = spec.indexOf(8);
            Class owner = __getClass(Long.parseLong(spec.substring(0, end), 36));
            int start = end + 1;
            end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            Class type = __getClass(Long.parseLong(spec.substring(end + 1), 36));

            Class current = owner;
            while (true) {
                Field field = __findField(current, name, type);
                if (field != null) {
                    __METHOD_CACHE[index] = field;
                    return field;
                }

                // Unlike __getMethod, interfaces are checked at each level before moving to the
                // superclass.
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field interfaceField = __findFieldInInterfaces(interfaces[i], name, type);
                        if (interfaceField != null) {
                            __METHOD_CACHE[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }

                // Reaching java.lang.Object with no match throws, naming owner, type and field
                // name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = __getClass(267447678875841L);
                }
            }
        } else {
            return (Field) cached;
        }
    }

    // decodes the cached entry selected by the key's top bits into the type table
    private static int __getIndex(long key) {
        // The slot index is the key shifted right by 46 bits; a key whose top bits hold 3 selects
        // slot 3.
        long high = key >>> 46;
        int index = (int) high;
        String decoded = __TYPE_TABLE[index];
        if (decoded != null) {
            return index;
        } else {
            Object encoded = __METHOD_CACHE[index];
            if (!(encoded instanceof String)) {
                return index;
            } else {
                int shift = 0;
                // Bits 42 to 47 of the key pick a shift from this table; a selector of 63 falls
                // through to the default.
                switch ((int) (key >>> 42 & 63L)) {
                    case 0:
                        shift = 8;
                        break;
                    case 1:
                        shift = 10;
                        break;
                    case 2:
                        shift = 13;
                        break;
                    case 3:
                        shift = 22;
                        break;
                    case 4:
                        shift = 31;
                        break;
                    case 5:
                        shift = 7;
                        break;
                    case 6:
                        shift = 57;
                        break;
                    case 7:
                        shift = 4;
                        break;
                    case 8:
                        shift = 61;
                        break;
                    case 9:
                        shift = 1;
                        break;
                    case 10:
                        shift = 50;
                        break;
                    case 11:
                        shift = 43;
                        break;
                    case 12:
                        shift = 55;
                        break;
                    case 13:
                        shift = 20;
                        break;
                    case 14:
                        shift = 34;
                        break;
                    case 15:
                        shift = 40;
                        break;
                    case 16:
                        shift = 15;
                        break;
                    case 17:
                        shift = 37;
                        break;
                    case 18:
                        shift = 59;
                        break;
                    case 19:
                        shift = 63;
                        break;
                    case 20:
                        shift = 5;
                        break;
                    case 21:
                        shift = 62;
                        break;
                    case 22:
                        shift = 58;
                        break;
                    case 23:
                        shift = 42;
                        break;
                    case 24:
                        shift = 16;
                        break;
                    case 25:
                        shift = 26;
                        break;
                    case 26:
                        shift = 32;
                        break;
                    case 27:
                        shift = 17;
                        break;
                    case 28:
                        shift = 46;
                        break;
                    case 29:
                        shift = 29;
                        break;
                    case 30:
                        shift = 0;
                        break;
                    case 31:
                        shift = 27;
                        break;
                    case 32:
                        shift = 6;
                        break;
                    case 33:
                        shift = 52;
                        break;
                    case 34:
                        shift = 23;
                        break;
                    case 35:
                        shift = 28;
                        break;
                    case 36:
                        shift = 60;
                        break;
                    case 37:
                        shift = 39;
                        break;
                    case 38:
                        shift = 25;
                        break;
                    case 39:
                        shift = 38;
                        break;
                    case 40:
                        shift = 48;
                        break;
                    case 41:
                        shift = 36;
                        break;
                    case 42:
                        shift = 30;
                        break;
                    case 43:
                        shift = 44;
                        break;
                    case 44:
                        shift = 56;
                        break;
                    case 45:
                        shift = 47;
                        break;
                    case 46:
                        shift = 12;
                        break;
                    case 47:
                        shift = 9;
                        break;
                    case 48:
                        shift = 3;
                        break;
                    case 49:
                        shift = 33;
                        break;
                    case 50:
                        shift = 45;
                        break;
                    case 51:
                        shift = 49;
                        break;
                    case 52:
                        shift = 2;
                        break;
                    case 53:
                        shift = 21;
                        break;
                    case 54:
                        shift = 24;
                        break;
                    case 55:
                        shift = 35;
                        break;
                    case 56:
                        shift = 19;
                        break;
                    case 57:
                        shift = 54;
                        break;
                    case 58:
                        shift = 18;
                        break;
                    case 59:
                        shift = 11;
                        break;
                    case 60:
                        shift = 53;
                        break;
                    case 61:
                        shift = 41;
                        break;
                    case 62:
                        shift = 14;
                        break;
                    default:
                        shift = 51;
                }

                // Builds six key bytes from the low 42 bits of the key, seven bits each, most
                // significant group first.
                byte[] keyBytes = new byte[6];

                for (int i = 0; i < 6; ++i) {
                    // Each 7-bit group is reduced by the shift modulo 128. For example, a group of
                    // 5 with shift 8 gives -3, which wraps to 125.
                    int value = (int) (key >>> 7 * (5 - i) & 127L);
                    value -= shift;
                    if (value < 0) {
                        value += 128;
                    }

                    keyBytes[i] = (byte) value;
                }

                char[] chars = ((String) encoded).toCharArray();

                // XORs each char with the key bytes in turn, cycling every six chars.
                for (int i = 0; i < chars.length; ++i) {
                    int mask;
                    // A zero key byte stops decoding, and the remaining chars are left as stored.
                    if ((mask = keyBytes[i % keyBytes.length]) == 0) {
                        break;
                    }

                    chars[i] = (char) (chars[i] ^ mask);
                }

                // Storing the decoded text makes later calls for this slot return at the first
                // check without decoding again.
                __TYPE_TABLE[index] = new String(chars);
                return index;
            }
        }
    }

    static {
        __initCache();
    }

    /**
     * Fills the per-slot state before any lookup. Slots 0, 2, 3 and 4 hold String entries to
     * decode on demand. Slot 1 is pre-resolved to the primitive int class, so __getClass returns
     * it without Class.forName.
     */
    private static void __initCache() {
        Object[] cache = __METHOD_CACHE;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        __TYPE_TABLE[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Looks up, once, a static method of this class whose type matches __getCallSite's parameters.
     * The handle or the LinkageError is stored in cell slot 1, so a failed lookup is rethrown on
     * every later call.
     */
    private static MethodHandle __createCallSiteHandle() {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(1)) == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(WrappedTextBlock.class, "", __createCallSiteType());
                cell = CallSiteCell.store(1, handle, (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.store(1, (Object) null, CallSiteCell.getError(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.store(1, (Object) null, e);
            }
        }

        // get() rethrows a stored error instead of returning null.
        return (MethodHandle) cell.get();
    }

    /**
     * Same pattern as __createCallSiteHandle, for a handle of the __bootstrapInvoke type, stored
     * in cell slot 4.
     */
    private static MethodHandle __createBootstrapHandle() {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(4)) == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(WrappedTextBlock.class, "", __createBootstrapType());
                cell = CallSiteCell.store(4, handle, (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.store(4, (Object) null, CallSiteCell.getError(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.store(4, (Object) null, e);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Type of a call-site factory: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType __createCallSiteType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        Class returnType = CallSite.class;
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Type of a bootstrap method that receives the call site and the collected call arguments as
     * an Object array.
     */
    private static MethodType __createBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        Class returnType = Object.class;
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * The type every decodeText call site must have, (int, long) returning String; invokeExact
     * requires this exact shape.
     */
    private static MethodType __decodeMethodType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        Class returnType = String.class;
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Builds the call site for slot 2 once, then invokes its current target with id and key.
     * Throwables are rethrown unchanged through CallSiteCell.init.
     */
    private static String decodeText1(int id, long key) {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(2)) == null) {
            try {
                cell = CallSiteCell.store(2, CallSiteCell.getDefaultBootstrap(__createCallSiteHandle(), MethodHandles.lookup(), "", __decodeMethodType()), (LinkageError) null);
            } catch (LinkageError e) {
                cell = CallSiteCell.store(2, (Object) null, e);
            }
        }

        try {
            // The cast and the int/long argument types must match the call-site type exactly, or
            // invokeExact throws WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.init(thrown);
        }
    }

    /**
     * Same as decodeText1 but uses cell slot 3, so each helper links and caches its own call site.
     */
    private static String decodeText2(int id, long key) {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(3)) == null) {
            try {
                cell = CallSiteCell.store(3, CallSiteCell.getDefaultBootstrap(__createCallSiteHandle(), MethodHandles.lookup(), "", __decodeMethodType()), (LinkageError) null);
            } catch (LinkageError e) {
                cell = CallSiteCell.store(3, (Object) null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.init(thrown);
        }
    }

    /**
     * Same as decodeText1 but uses cell slot 0.
     */
    private static String decodeText0(int id, long key) {
        CallSiteCell cell;
        if ((cell = CallSiteCell.cells.get(0)) == null) {
            try {
                cell = CallSiteCell.store(0, CallSiteCell.getDefaultBootstrap(__createCallSiteHandle(), MethodHandles.lookup(), "", __decodeMethodType()), (LinkageError) null);
            } catch (LinkageError e) {
                cell = CallSiteCell.store(0, (Object) null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.init(thrown);
        }
    }

    /**
     * Runs on the first call through a site made by __getCallSite. It resolves the real handle,
     * relinks the site so later calls go straight to it, then completes this first call itself.
     * The last argument must be the long key.
     */
    private static Object __bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = __getMethodHandle(lookup, site, descriptor, type, ((Long) arguments[arguments.length - 1]).longValue());
            // explicitCastArguments adapts the handle to the site's exact type, which setTarget
            // requires.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Spreads the collected array back into arguments so the first call gets the same
            // result later direct calls will.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw __sneakyThrow(thrown);
        }
    }

    /**
     * The first char of the descriptor picks the operation. Codes 201 and 68 select an instance
     * getter and setter, 227 a static getter and 228 a static setter. Otherwise a method is
     * resolved: 195 virtual, 90 static, and any other code special.
     */
    private static MethodHandle __getMethodHandle(final MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle handle;
            if (kind != 201 && kind != 68 && kind != 227 && kind != 228) {
                method = __getMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 195) {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == 90) {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    // findSpecial with owner as the caller class binds to owner's own
                    // implementation, without virtual dispatch.
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = __getField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 201) {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 68) {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 227) {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }

            // Drops the trailing long key argument, so the target accepts the call's full argument
            // list while ignoring the key.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder message;
            (message = new StringBuilder()).append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() :
                    (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Creates a MutableCallSite whose first target is the bootstrap handle, with lookup, site,
     * descriptor and type bound in front, and the call's arguments gathered into an array.
     */
    private static CallSite __getCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // asCollector gathers as many arguments as the site type has into one Object array,
            // matching __bootstrapInvoke's last parameter.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(__createBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Rethrows any Throwable without declaring it by casting to the inferred type parameter. The
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException __sneakyThrow(Throwable exc) throws T {
        throw (T) exc;
    }

    /**
     * Returns its argument unchanged.
     */
    private static HookException init(HookException exception) {
        return exception;
    }

    /**
     * One write-once slot holding either a linked target or the LinkageError raised while linking
     * it.
     */
    private static final class CallSiteCell {

        /**
         * Five slots, indexed by the constant each linker passes; empty slots are null until first
         * use.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object target;
        final LinkageError error;

        CallSiteCell(Object target, LinkageError error) {
            this.target = target;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever value lands first, so when two threads race both get the
         * same cell back and link results never change.
         */
        static CallSiteCell store(int cell, Object target, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(target, error));
            return cells.get(cell);
        }

        /**
         * Makes a linking failure sticky: each later use rethrows the same stored error.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.target;
            }
        }

        /**
         * Invokes a call-site factory and checks its result is a CallSite whose target type equals
         * the MethodType passed as the third argument. Non-Error failures are wrapped in
         * BootstrapMethodError.
         */
        static Object getDefaultBootstrap(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made;
                if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters whose first is a Lookup, then
         * passes its result through identity on the class given as the third argument, which casts
         * it to that class.
         */
        static Object getConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective exception into a LinkageError, returning the cause directly if it
         * already is one. Otherwise it picks IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by exception type, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError getError(ReflectiveOperationException thrown) {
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

            // The cause is the original exception's cause if present, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable unchecked; declared to return RuntimeException so call sites can
         * write throw.
         */
        static <T extends Throwable> RuntimeException init(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
