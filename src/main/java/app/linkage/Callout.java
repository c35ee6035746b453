/*
 * Positions a callout next to a source component, with its content drawn inside a shadowed,
 * translucent label. When auto-placement is on, reset() puts the callout below the source, or
 * above it when it would run past the container's bottom edge or an offset is set, and then draws
 * a small triangular connector. When auto-placement is off, reset() instead pulls the callout back
 * inside half the screen size. Each path hands the label a placement string built from offsets and
 * from prefix strings returned by lazily linked call sites. The static half resolves packed class,
 * field and method references through reflection, binds them into mutable call sites and caches
 * every result.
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

import org.jetbrains.annotations.Nullable;

public class Callout extends ProxyWidget {
    /**
     * The wrapped component, used for the label's content, hit testing, sizing during layout and
     * the connector's colour.
     */
    private Component2 anchor2;
    /**
     * Y of the connector's base line. resetLineY, updateSide and applyOffset write it in that
     * order during reset, and drawConnector reads it.
     */
    private double lineY;
    @Nullable private Runnable action;
    private ShadowPainter label;
    /**
     * Used only once hasOffset is true. The shown code has no way to clear hasOffset after
     * setOffset.
     */
    private double offset;
    private boolean hasOffset = false;
    private boolean autoPlace = true;
    /**
     * Absolute y the callout's top should reach when it is not raised by overflow. computeLineX
     * turns it into a container-relative offset.
     */
    private double targetPos;
    /**
     * True when the callout sits above the source. This makes the connector point downward.
     */
    private boolean flipped = false;

    public Callout(Component2 source, Component2 anchor) {
        super(source, new PredicateChain2(0, 0, anchor));
        this.anchor2 = anchor;
        // getView() must return a ShadowPainter here, or the cast throws ClassCastException.
        this.label = (ShadowPainter) getView();
        label.setContent(anchor, new Object[0]);
        // An alpha of 130 out of 255 gives a roughly half-transparent black backing.
        label.setBackground(new Color(0, 0, 0, 130));
        label.setShadowed(true);
        label.applyLayout();
        label.setWidth(getContainer().getWidth());
        // Two extra pixels of height are added only when the container reports a border.
        label.setHeight(getContainer().getHeight() + (getContainer().hasBorder() ? 2 : 0));
        label.addChangeListener(new ChangeListener2(this));
        setClickAction(new ClickAction(this, anchor));
    }

    @Nullable
    public Runnable getAction() {
        return action;
    }

    public void setAction(@Nullable Runnable action) {
        this.action = action;
    }

    public void setAutoPlace(boolean value) {
        this.autoPlace = value;
    }

    public void setOffset(double offsetY) {
        this.hasOffset = true;
        this.offset = offsetY;
    }

    @Override
    public boolean containsPoint(double px, double py) {
        // Once the anchor is satisfied this returns true whatever the coordinates, so the callout
        // stays hit-testable while the anchor is active.
        return super.containsPoint(px, py) || anchor2.isSatisfied();
    }

    @Override
    public boolean isSatisfied() {
        return super.isSatisfied() || anchor2.isSatisfied();
    }

    @Nullable
    @Override
    public <T extends Component2> T viewAs(Class<T> cls) {
        // Only the anchor is offered. A request for any other type yields null, even if the
        // callout itself matches.
        return cls.isInstance(anchor2) ? cls.cast(anchor2) : null;
    }

    @Override
    public void reset() {
        // The callout is first moved to the container origin, because both placement strings give
        // offsets relative to the container.
        setX(getContainer().getX());
        setY(getContainer().getY());

        // The connector is drawn only in the auto-placed branch, and last, after repaint and
        // super.reset. The clamped branch draws none.
        if (autoPlace) {
            resetLineY();
            layoutWithArrow();
            repaint();
            super.reset();
            drawConnector();
        } else {
            clampToScreen();
            repaint();
            super.reset();
        }
    }

    private void clampToScreen() {
        // pw and ph are the source's centre relative to the container. For example, source x=100,
        // width 40 and container x=20 give pw=100.
        int pw = (int) (getSource().getX() + getSource().getWidth() / 2.0 - getContainer().getX());
        int ph = (int) (getSource().getY() + getSource().getHeight() / 2.0 - getContainer().getY());
        int calloutScreenX = (int) (getX() + pw);
        int calloutScreenY = (int) (getY() + ph);
        int calloutBottomX = (int) (calloutScreenX + anchor2.getWidth());
        int calloutBottomY = (int) (calloutScreenY + anchor2.getHeight());

        // The bound is half the screen size. Continuing the example with getX()=20, pw=100 and
        // anchor width 300, the right edge is 420; with a screen 640 wide, maxX=320, so the
        // overflow is -100 and pw becomes 0.
        int maxX = Settings.getScreenWidth() / 2;
        int maxY = Settings.getScreenHeight() / 2;
        int screenWidth = maxX - calloutBottomX;
        int screenHeight = maxY - calloutBottomY;

        // Only overflow past the right or bottom bound is corrected. Nothing keeps pw or ph from
        // going negative.
        if (screenWidth < 0) pw += screenWidth;
        if (screenHeight < 0) ph += screenHeight;

        // The placement text is a prefix, then pw, then a second prefix, then ph. Each prefix
        // comes from its own linked call site.
        String s1 = clampXPrefix(8592, 341591588970262L) + pw + clampYPrefix(8593, 341591588970262L) + ph;
        label.getChildManager().setPlacement(anchor2, s1);
    }

    private void resetLineY() {
        // Starts the connector 4 pixels below the source's bottom edge. updateSide or applyOffset
        // may move it.
        lineY = getSource().getY() + getSource().getHeight() + 4.0;
    }

    private void layoutWithArrow() {
        targetPos = getSource().getY() + getSource().getHeight() + 4.0;
        // The callout flips when its bottom would pass the container's bottom. For example, source
        // y=200 and height 20 give targetPos 224; with an anchor 50 high the bottom is 274, and a
        // container with y 0 and height 260 ends at 260, so the callout flips.
        updateSide(targetPos + anchor2.getHeight(), getContainer().getY() + getContainer().getHeight());
        applyOffset();
        // The raised formula is used only for a flip caused by overflow. An offset flip keeps the
        // targetPos that applyOffset computed.
        int calloutY = computeLineX(flipped && !hasOffset);
        // Centres the callout horizontally on the source, relative to the container.
        int pw = (int) (getSource().getX() + getSource().getWidth() / 2.0 - getContainer().getX() - anchor2.getWidth() / 2.0);
        String s2 = arrowXPrefix(8594, 341591588970262L) + pw + arrowYPrefix(8595, 341591588970262L) + calloutY;
        label.getChildManager().setPlacement(anchor2, s2);
    }

    private void updateSide(double calloutBottom, double parentBottom) {
        if (calloutBottom > parentBottom) {
            flipped = true;
            // Half a pixel above the source's top edge becomes the connector's base when flipped.
            targetPos = getSource().getY() - 0.5;
            lineY = getSource().getY() - 0.5;
        } else {
            flipped = false;
        }
    }

    private void applyOffset() {
        if (hasOffset) {
            // With an offset, the callout's bottom edge lands at source y plus offset. flipped is
            // forced on so the connector points down from that edge.
            double targetY = getSource().getY() + offset;
            targetPos = targetY - anchor2.getHeight();
            lineY = targetY;
            flipped = true;
        }
    }

    private int computeLineX(boolean isRaised) {
        // In the flip example, 200 - 50 - 0 = 150, so the callout spans 150 to 200, directly above
        // the source.
        if (isRaised) return (int) (getSource().getY() - anchor2.getHeight() - getContainer().getY());
        return (int) (targetPos - getContainer().getY());
    }

    private void drawConnector() {
        double cx = getSource().getX() + getSource().getWidth() / 2.0;
        double sourceXLeft = cx - 4.0;
        double sourceXRight = cx + 4.0;
        double lineFrom = lineY;
        // The apex is 3 pixels from the base: upward toward the source when below it, downward
        // when flipped above it.
        double lineTo = lineY + (flipped ? 3 : -3);

        // The base is 8 pixels wide and centred on the source's horizontal centre. The fill colour
        // comes from the anchor.
        RenderUtils.drawTriangle(sourceXLeft, lineFrom, cx, lineTo, sourceXRight, lineFrom, anchor2.getColor());
    }

    /**
     * Slot id in decodedNames holds the unmasked text once decode has produced it, and stays null
     * until then.
     */
    private static final String[] decodedNames;
    /**
     * Slot id in linkData starts as masked text or a preset class. resolveClass, resolveField and
     * resolveMethod replace it with the resolved Class, Field or Method, so each reference is
     * resolved at most once.
     */
    private static final Object[] linkData;

    static {
        decodedNames = new String[5];
        linkData = new Object[5];
        // Must run before any resolve call, because decode and the resolvers index into these
        // arrays without checks.
        initLinkData();
    }

    private static void initLinkData() {
        linkData[0] = "";
        // A primitive class cannot be loaded through Class.forName. This slot is preset with the
        // Class object, so it never goes through decode's unmasking or forName.
        linkData[1] = java.lang.Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        linkData[2] = "";
        linkData[3] = "";
        linkData[4] = "";
    }

    // Decodes the entry whose index sits in the top bits of the key and returns that index.
    private static int decode(long l) {
        // The top 18 bits pick the slot. They must fall in 0 to 4, or the array access throws.
        int id = (int) (l >>> 46);
        // Text that is already unmasked, and slots that are no longer strings, are returned at
        // once.
        if (decodedNames[id] != null) return id;
        Object data = linkData[id];
        if (!(data instanceof String)) return id;
        int shift;
        // Bits 42 to 47 select an amount from the table below. The default arm covers selector 63.
        switch ((int) (l >>> 42 & 0x3fL)) {
            case 0: shift = 3; break;
            case 1: shift = 2; break;
            case 2: shift = 41; break;
            case 3: shift = 12; break;
            case 4: shift = 21; break;
            case 5: shift = 27; break;
            case 6: shift = 8; break;
            case 7: shift = 62; break;
            case 8: shift = 37; break;
            case 9: shift = 29; break;
            case 10: shift = 60; break;
            case 11: shift = 15; break;
            case 12: shift = 31; break;
            case 13: shift = 38; break;
            case 14: shift = 4; break;
            case 15: shift = 25; break;
            case 16: shift = 58; break;
            case 17: shift = 43; break;
            case 18: shift = 22; break;
            case 19: shift = 42; break;
            case 20: shift = 5; break;
            case 21: shift = 11; break;
            case 22: shift = 61; break;
            case 23: shift = 44; break;
            case 24: shift = 16; break;
            case 25: shift = 17; break;
            case 26: shift = 39; break;
            case 27: shift = 10; break;
            case 28: shift = 48; break;
            case 29: shift = 0; break;
            case 30: shift = 36; break;
            case 31: shift = 19; break;
            case 32: shift = 53; break;
            case 33: shift = 14; break;
            case 34: shift = 33; break;
            case 35: shift = 23; break;
            case 36: shift = 50; break;
            case 37: shift = 52; break;
            case 38: shift = 6; break;
            case 39: shift = 47; break;
            case 40: shift = 55; break;
            case 41: shift = 59; break;
            case 42: shift = 56; break;
            case 43: shift = 9; break;
            case 44: shift = 26; break;
            case 45: shift = 30; break;
            case 46: shift = 32; break;
            case 47: shift = 57; break;
            case 48: shift = 20; break;
            case 49: shift = 63; break;
            case 50: shift = 28; break;
            case 51: shift = 46; break;
            case 52: shift = 49; break;
            case 53: shift = 34; break;
            case 54: shift = 51; break;
            case 55: shift = 1; break;
            case 56: shift = 7; break;
            case 57: shift = 54; break;
            case 58: shift = 35; break;
            case 59: shift = 45; break;
            case 60: shift = 24; break;
            case 61: shift = 40; break;
            case 62: shift = 18; break;
            default: shift = 13; break;
        }
        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit values are taken from the low 42 bits, most significant first, and each is
            // reduced by the selected amount modulo 128. For example, a raw 5 with amount 12 gives
            // -7, which wraps to 121.
            int b = (int) (l >>> 7 * (5 - i) & 0x7fL) - shift;
            if (b < 0) b += 128;
            key[i] = b;
        }
        char[] obfStr = ((String) data).toCharArray();
        for (int i = 0; i < obfStr.length; i++) {
            int k = key[i % key.length];
            // A zero key value ends the XOR pass, leaving the remaining characters as they are.
            if (k == 0) break;
            obfStr[i] ^= k;
        }
        // Caching the text means a later call for the same key returns early.
        decodedNames[id] = new String(obfStr);
        return id;
    }

    private static Field resolveField(long l) {
        int id = decode(l);
        Object data = linkData[id];
        if (data instanceof String) {
            Class classList[];
            int ecp, ccp;
            String name;
            String key = decodedNames[id];
            // The unmasked text is a base-36 class key, a char-8 separator, the field name,
            // another separator and a base-36 type key.
            ccp = key.indexOf((char)8);
            Class cls = resolveClass(java.lang.Long.parseLong(key.substring(0, ccp), 36));
            ccp++;
            ecp = key.indexOf((char)8, ccp);
            name = key.substring(ccp, ccp = ecp);
            ccp++;
            Class ftype = resolveClass(java.lang.Long.parseLong(key.substring(ccp), 36));
            Class c = cls;
            // For each class from cls upward, the search checks its declared fields, then its
            // interfaces depth-first, then moves to its superclass.
            while (true) {
                Field field = findDeclaredField(c, name, ftype);
                if (field != null) {
                    linkData[id] = field;
                    return field;
                }
                if ((classList = c.getInterfaces()) != null) {
                    for (int k = 0; k < classList.length; k++) {
                        Field f = findInterfaceField(classList[k], name, ftype);
                        if (f != null) {
                            linkData[id] = f;
                            return f;
                        }
                    }
                }
                // Reaching Object without a match throws, naming the start class, the field type
                // and the name.
                if (c.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").
                            append(cls.getName()).
                            append(' ').
                            append(ftype.getName()).
                            append(' ').
                            append(name);
                    throw new RuntimeException(sb.toString());
                }
                c = c.getSuperclass();
                // An interface or primitive has no superclass. The search then continues from the
                // class behind a fixed key.
                if (c == null) {
                    c = resolveClass(217197936632540L);
                }
            }
        }
        // A slot that is no longer a string was resolved earlier and is returned from the cache.
        return (Field) data;
    }

    private static Method resolveMethod(long l) {
        int id = decode(l);
        Object data = linkData[id];
        if (data instanceof String) {
            int icp, ecp, ccp;
            Class classList[];
            String name, key;
            int pcount;
            Class cls, ld = null;
            key = decodedNames[id];
            // The method text is a class key and the name, then one base-36 key per parameter and
            // a final key for the return type, each followed by a char-8 separator.
            ccp = key.indexOf((char)8);
            cls = resolveClass(java.lang.Long.parseLong(key.substring(0, ccp), 36));
            icp = ccp + 1;
            ecp = key.indexOf((char)8, icp);
            name = key.substring(icp, ccp = ecp);
            icp = -1;
            // Counts the separators after the name, giving the number of type keys. For
            // "C\bm\bP\bR\b", icp ends at 2, so pcount is 1. The text must end with a separator,
            // or the last key is neither counted nor parsed.
            do {
                icp++;
                ccp++;
            } while ((ccp = key.indexOf((char)8, ccp)) > -1);
            // The last entry is the return type, the ones before it are the parameters.
            Class paramCls[] = new Class[pcount = icp - 1];
            ccp = ecp + 1;
            for (int k = 0; k < icp; k++) {
                ecp = key.indexOf((char)8, ccp);
                ld = resolveClass(java.lang.Long.parseLong(key.substring(ccp, ecp), 36));
                // The key beyond pcount is not stored, so after this loop ld holds the return
                // type.
                if (k < pcount) {
                    paramCls[k] = ld;
                }
                ccp = ecp + 1;
            }
            Class c = cls;
            // The first pass walks the superclass chain and checks only declared methods.
            while (true) {
                Method method = findDeclaredMethod(c, name, ld, pcount, paramCls);
                if (method != null) {
                    linkData[id] = method;
                    return method;
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((c = c.getSuperclass()) == null) {
                    resolveClass(217197936632540L);
                    break;
                }
            }
            c = cls;
            // The second pass checks the interfaces of every class in the chain, depth-first,
            // before it throws.
            while (true) {
                if ((classList = c.getInterfaces()) != null) {
                    for (icp = 0; icp < classList.length; icp++) {
                        Method method = findInterfaceMethod(classList[icp], name, ld, pcount, paramCls);
                        if (method != null) {
                            linkData[id] = method;
                            return method;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((c = c.getSuperclass()) == null) {
                    c = resolveClass(217197936632540L);
                }
            }
            // The message lists the start class, the return type, the name and the parameter
            // types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").
                    append(cls.getName()).
                    append(' ').
                    append(ld.getName()).
                    append(' ').
                    append(name);
            sb.append('(');
            int ii = 0;
            while (ii < pcount) {
                sb.append(paramCls[ii].getName());
                if (++ii < pcount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) data;
    }

    private static Method findInterfaceMethod(Class cls,
                                              String mName,
                                              Class mType,
                                              int pcount, Class paramCls[]) {
        Class classes[] = null;
        // Searches the interface itself first, then its superinterfaces depth-first, and returns
        // the first match.
        Method method = findDeclaredMethod(cls, mName, mType, pcount, paramCls);
        if (method != null) {
            return method;
        }
        classes = cls.getInterfaces();
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                method = findInterfaceMethod(classes[i], mName, mType, pcount, paramCls);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class cls,
                                             String mName,
                                             Class mType,
                                             int pcount, Class paramCls[]) {
        Method methods[] = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(mName)) {
                // Return and parameter types must be the very same Class objects. Subtypes, boxing
                // and widening do not match.
                if (method.getReturnType() == mType) {
                    Class params[] = method.getParameterTypes();
                    if (params.length == pcount) {
                        boolean allmatch = true;
                        for (int pi = 0; pi < pcount; pi++) {
                            if (params[pi] != paramCls[pi]) {
                                allmatch = false;
                                break;
                            }
                        }
                        if (allmatch) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class cls,
                                           String mName,
                                           Class mType) {
        // getDeclaredFields includes private fields but not inherited ones, which is why the
        // callers walk the hierarchy themselves.
        Field fields[] = cls.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(mName) &&
                    field.getType() == mType) {
                return field;
            }
        }
        return null;
    }

    private static Field findInterfaceField(Class cls,
                                            String mName,
                                            Class mType) {
        Field field = findDeclaredField(cls, mName, mType);
        if (field != null) {
            return field;
        }
        Class classes[] = cls.getInterfaces();
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                Field f = findInterfaceField(classes[i], mName, mType);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Class resolveClass(long l) {
        Class cls = null;
        int id = decode(l);
        Object data = linkData[id];
        try {
            if (data instanceof String) {
                // The name handed to Class.forName is the unmasked text. On failure only the
                // exception's toString is kept in the RuntimeException.
                cls = Class.forName(decodedNames[id]);
                linkData[id] = cls;
                return cls;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        cls = (Class) data;
        return cls;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup,
                                      String methodName,
                                      MethodType mt) {
        // The site starts out pointing at dispatch, which replaces the target on the first call.
        MutableCallSite ms = new MutableCallSite(mt);
        try {
            MethodHandle mh = dispatchHandle();
            // Every call-site argument, including the trailing long key, is packed into one
            // Object[] for dispatch.
            mh = mh.asCollector(Object[].class, mt.parameterCount());
            // Binds lookup, site, name and type in front, so the remaining parameter is just the
            // argument array.
            mh = MethodHandles.insertArguments(mh,
                    0,
                    lookup,
                    ms,
                    methodName,
                    mt);
            // Casts the generic Object signature to the exact call-site type, so the site accepts
            // the handle.
            mh = MethodHandles.explicitCastArguments(mh, mt);
            ms.setTarget(mh);
            return ms;
        } catch (Exception ex) {
            throw new RuntimeException(
                    "" + " : " + methodName + " : " +
                            mt.toString(), ex);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // The first character of the call-site name chooses the kind of access.
        char t = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle cs = null;

        try {
            Class clazz;
            String mName;
            MethodType mt;
            if (t == '\u00d9' ||
                    t == '\u00e3' ||
                    t == 'E' ||
                    t == '\u00c6') {
                // Four characters select field access: instance getter, instance setter, static
                // getter or static setter.
                field = resolveField(key);
                clazz = field.getDeclaringClass();
                mName = field.getName();
                Class fieldType = field.getType();
                if (t == '\u00d9')
                    cs = lookup.findGetter(clazz, mName, fieldType);
                else if (t == '\u00e3')
                    cs = lookup.findSetter(clazz, mName, fieldType);
                else if (t == 'E')
                    cs = lookup.findStaticGetter(clazz, mName, fieldType);
                else
                    cs = lookup.findStaticSetter(clazz, mName, fieldType);
            } else {
                method = resolveMethod(key);
                clazz = method.getDeclaringClass();
                mName = method.getName();
                mt = MethodType.methodType(method.getReturnType(),
                        method.getParameterTypes());
                // One character means a virtual call and another a static call. Any other
                // character falls through to a special call, with the declaring class as the
                // caller.
                if (t == '\u00a5')
                    cs = lookup.findVirtual(clazz, mName, mt);
                else if (t == '\u00e9')
                    cs = lookup.findStatic(clazz, mName, mt);
                else
                    cs = lookup.findSpecial(clazz, mName, mt, clazz);
            }
            // Appends an ignored long parameter, so the resolved handle takes the same arguments
            // as the call site, whose last argument is the key.
            cs = MethodHandles
                    .dropArguments(cs, type.parameterCount() - 1, Long.TYPE);

        } catch (Exception ex) {
            // The message names the exception class, the field or method if one was resolved, and
            // the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).
                    append(" : ").
                    append((field != null ?
                            field.toString() :
                            method != null ?
                                    method.toString() : " null ")).
                    append(" : ").
                    append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
        return cs;
    }

    private static Object dispatch(
            MethodHandles.Lookup lookup,
            MutableCallSite site,
            String name,
            MethodType type,
            Object[] args
    ) {
        try {
            MethodHandle cs = resolveHandle(lookup,
                        site, name, type,
                        ((Long) args[args.length - 1]).longValue());
            // After relinking, later calls through this site go straight to the resolved member
            // and skip dispatch.
            site.setTarget(MethodHandles.explicitCastArguments(cs, type));
            // The first call is completed here by spreading the collected arguments back onto the
            // resolved handle.
            return cs
            .asSpreader(Object[].class, args.length)
            .invoke(args);
        } catch (Throwable thrown) {
            // rethrow passes checked exceptions through unchanged, without a throws clause.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(
    Throwable t
    ) throws T {
        throw (T)t;
    }

    private static String arrowXPrefix(int code, long key) {
        // Cell 0 caches this prefix's call site, or the LinkageError raised while linking it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which stringSiteType supplies.
            // The (String) cast is part of that exact match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            // Stored linkage errors and errors from the target reach the caller unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle, which all four prefix sites share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Callout.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError before it
                // is cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type: the parameters a bootstrap method receives.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Matches the (code, key) arguments each prefix method passes.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String arrowYPrefix(int code, long key) {
        // Same as arrowXPrefix, but cached in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String clampXPrefix(int code, long key) {
        // Same as arrowXPrefix, but cached in cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String clampYPrefix(int code, long key) {
        // Same as arrowXPrefix, but cached in cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle dispatchHandle() {
        // Cell 5 caches the dispatch handle that bootstrap binds into each new site.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, MethodHandles.lookup().findStatic(Callout.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(5, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        // Matches dispatch's parameters; asCollector and insertArguments in bootstrap rely on this
        // order.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, cached once per cell.
    private static final class Linkage {
        /**
         * Cells 0, 2, 3 and 4 hold prefix call sites, cell 1 the bootstrap handle and cell 5 the
         * dispatch handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. A thread that loses the race gets the stored entry, so every
            // caller shares one site or one error per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown again on every later access, so failed linking is never
                // retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The returned site's target must have exactly the requested type, arguments[2],
                // or linking fails.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through as they are. Any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, starting with a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in arguments[2]
                // converts it to that type, or fails if it cannot be converted.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused directly. Otherwise the exception type picks a
            // specific error, with IncompatibleClassChangeError as the fallback.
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
            // The cause is the original exception's own cause when it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Throws any throwable, checked or not, without declaring it. The return type only
            // lets callers write "throw pass(...)".
            throw (T) thrown;
        }
    }

}
