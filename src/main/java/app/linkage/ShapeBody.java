/*
 * Lays out a wrapped component inside a panel that cannot scroll, drag, resize or be selected. A
 * ResizablePanel made from the offset sits before an inner panel, and that inner panel holds a
 * second ResizablePanel made from the span, followed by the wrapped component. measure and
 * getReach add the offset, extent and margin to the inner content's height. The panel's style
 * string comes from invokeSite, which links one call site through the IndyLinker cells and then
 * calls its target with an int and a long key. The first call on that site resolves a field or
 * method handle from the key through the shared lookupNames and cache tables, then makes that
 * handle the site's target.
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

public class ShapeBody extends ScrollPanel {
    /**
     * The wrapped component; it is added to the inner body, not to this panel directly.
     */
    private Component2 parent;
    /**
     * Spacer built from span, placed before the wrapped component inside the inner body.
     */
    private ResizablePanel leftEdge;
    /**
     * Inner panel holding leftEdge and the wrapped component; measure copies its child manager's
     * size onto it.
     */
    private ScrollPanel body = new ShadowPainter(0.0, 0.0);
    /**
     * Added to the inner content height by getReach.
     */
    private double margin;
    /**
     * Trailing amount added by measure after the inner body's height.
     */
    private double extent;
    /**
     * Passed only to the leftEdge spacer at construction; later changes to it are not possible
     * through this class.
     */
    private double span;
    /**
     * Leading amount added by measure; setOffset keeps it in step with the vertical spacer's
     * length.
     */
    private double offset;
    /**
     * Spacer built from offset; it is the first child of this panel, ahead of the inner body.
     */
    private ResizablePanel vertical;

    /** The component this body wraps; getParent() stays the box that holds the body. */
    public Component2 getWrapped() {
        return this.parent;
    }

    /**
     * Copies the inner child manager's width and height onto the inner body before summing, so
     * calling it also resizes body. Example: content height 40, offset 5 and extent 3 give 48.
     */
    @Override
    public double measure() {
        this.body.setWidth(this.body.getChildManager().getWidth());
        this.body.setHeight(this.body.getChildManager().getHeight());
        return this.body.getHeight() + this.offset + this.extent;
    }

    /**
     * Nothing changes per tick; the layout depends only on the stored sizes and the wrapped
     * component.
     */
    @Override
    public void onTick() {
    }

    /**
     * Sets every scalar before the spacers are built, because the spacers read offset and span.
     * Children are added inner first: leftEdge then the wrapped component into body, then vertical
     * then body into this panel, which fixes their order.
     */
    public ShapeBody(double offset, double extent, double span, double margin, Component2 parent) {
        super();
        this.offset = offset;
        this.extent = extent;
        this.span = span;
        this.margin = margin;
        this.parent = parent;
        var childManager = this.getChildManager();
        childManager.setHorizontalScroll(false);
        childManager.setVerticalScroll(false);
        childManager.setDraggable(false);
        childManager.setResizable(false);
        childManager.setSelectable(false);
        // The style comes from the linked call site; the first call also resolves and caches its
        // target.
        childManager.setStyle(invokeSite(4476, 338509046730046L));
        this.vertical = new ResizablePanel(0.0, offset);
        this.leftEdge = new ResizablePanel(span, 0.0);
        this.body.addChildren(new Component2[]{this.leftEdge, this.parent});
        this.addChildren(new Component2[]{this.vertical, this.body});
        // Both panels are made non-opaque so only the wrapped component and the spacers paint.
        this.body.setOpaque(false);
        this.setOpaque(false);
    }

    /**
     * Reads the inner child manager directly rather than body's height, so the result does not
     * depend on measure having run. Example: content height 40 and margin 2 give 42.
     */
    @Override
    public double getReach() {
        return this.body.getChildManager().getHeight() + this.margin;
    }

    /**
     * Only stores the value; it takes effect the next time measure runs.
     */
    public void setExtent(double extent) {
        this.extent = extent;
    }

    /**
     * Only stores the value; getReach reads it on its next call.
     */
    @Override
    public void setMargin(double margin) {
        this.margin = margin;
    }

    /**
     * Exposes the inner panel that holds the spacer and the wrapped component.
     */
    public ScrollPanel getBody() {
        return this.body;
    }

    /**
     * Unlike the constructor, this also fills the vertical spacer and colours it magenta, so a
     * changed offset becomes visible.
     */
    public void setOffset(double offset) {
        this.offset = offset;
        this.vertical.setLength(offset);
        this.vertical.setFilled(true);
        this.vertical.setColor(Color.magenta);
    }

    /**
     * Uses size for both offset and extent, and length for both span and margin.
     */
    public ShapeBody(double length, double size, Component2 parent) {
        this(size, size, length, length, parent);
    }

    /**
     * Example: ShapeBody(4, p) gives offset, extent, span and margin all equal to 4.
     */
    public ShapeBody(double size, Component2 parent) {
        this(size, size, parent);
    }

    /**
     * Widens the inner body as well, so the wrapped component's box follows this panel's width.
     */
    @Override
    public void maximizeWidth() {
        super.maximizeWidth();
        this.body.maximizeWidth();
    }

    /**
     * Returns the wrapped component cast to the requested type, or null when it is not an instance
     * of that type. A null wrapped component also gives null, because isInstance is false for
     * null.
     */
    public @Nullable <T extends Component2> T getPart(Class<T> clQ) {
        try {
            if (!(clQ.isInstance(this.parent))) {
                return null;
            }
            return (T) clQ.cast(this.parent);
        } catch (RenderException error) {
            throw error;
        }
    }

    /**
     * Intentionally empty; the content is fixed at construction.
     */
    @Override
    public void updateContent() {
    }

    /**
     * No extra layout step; sizes are applied in measure.
     */
    @Override
    public void onLayout() {
    }

    /**
     * Events passed to this panel are ignored.
     */
    @Override
    public void handle(CallSiteLinker event) {
    }

    /**
     * Runs on the first invocation of a site built by makeCallSite. The last collected argument is
     * the long key, which is used to resolve the real handle. The site is retargeted to that
     * handle cast to the site type, so later calls skip resolution, and this first call is served
     * by spreading the same arguments into the handle.
     */
    private static Object bootstrapTarget(MethodHandles.Lookup l, MutableCallSite callSite, String encodedName, MethodType methodType, Object[] args) {
        try {
            long encodedLong = (long) args[args.length - 1];
            MethodHandle mh_ = resolveHandle(l, callSite, encodedName, methodType, encodedLong);
            // Retargeting must come before the call so that a reentrant or concurrent use of the
            // site also reaches the resolved handle.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh_, methodType));
            MethodHandle spreader = mh_.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        } catch (Throwable t__) {
            // Rethrows the original throwable, checked or not, without wrapping.
            throw rethrowUnchecked(t__);
        }
    }

    /**
     * Builds a mutable site whose first target collects all call arguments into an Object[] and
     * passes them to the target handle, with the lookup, the site itself, the name and the type
     * bound in front. The result is cast to the site's type so the site accepts it as its target.
     */
    private static CallSite makeCallSite(MethodHandles.Lookup l, String encodedName, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle mh_ = targetHandle().asCollector(Object[].class, methodType.parameterCount());
            mh_ = MethodHandles.insertArguments(mh_, 0, l, callSite, encodedName, methodType);
            mh_ = MethodHandles.explicitCastArguments(mh_, methodType);
            callSite.setTarget(mh_);
            return callSite;
        } catch (Exception exception) {
            // Any failure while building the handle is reported with the site's name and type.
            throw new RuntimeException("" + " : " + encodedName + " : " + methodType.toString(), exception);
        }
    }

    // The first character selects the access: s/i/x/q for field getters and setters, anything else for methods.
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite callSite, String encodedInitS, MethodType methodType, long encodedS) {
        // The trailing long key of every call site is not a parameter of the resolved member, so
        // it is dropped below.
        MethodHandle mh_;
        char op = encodedInitS.charAt(0);
        Class c__;
        Field f__ = null;
        Method m__ = null;
        try {
            // Field access resolves the Field first and takes its declaring class, name and type
            // from it, so the handle matches the field exactly.
            if ((op == 's') || (op == 'i') || (op == 'x') || (op == 'q')) {
                f__ = resolveField(encodedS);
                c__ = f__.getDeclaringClass();
                String name_ = f__.getName();
                Class fc_ = f__.getType();
                if (op == 's')
                    mh_ = l.findGetter(c__, name_, fc_);
                else if (op == 'i')
                    mh_ = l.findSetter(c__, name_, fc_);
                else if (op == 'x')
                    mh_ = l.findStaticGetter(c__, name_, fc_);
                else
                    mh_ = l.findStaticSetter(c__, name_, fc_);

            } else {
                // Method access builds the exact MethodType from the reflected Method's return and
                // parameter types.
                m__ = resolveMethod(encodedS);
                c__ = m__.getDeclaringClass();
                String name_ = m__.getName();
                MethodType t__ = MethodType.methodType(m__.getReturnType(), m__.getParameterTypes());
                // Two marker characters select a virtual or a static lookup; any other character
                // gets findSpecial with the declaring class as caller.
                if (op == '\u00ce')
                    mh_ = l.findVirtual(c__, name_, t__);
                else if (op == '\u00b5')
                    mh_ = l.findStatic(c__, name_, t__);
                else
                    mh_ = l.findSpecial(c__, name_, t__, c__);

            }
            // Appends an ignored long parameter at the end, so the handle's arity matches the
            // site, whose last argument is the key.
            mh_ = MethodHandles.dropArguments(mh_, methodType.parameterCount() - 1, long.class);
            return mh_;
        } catch (Exception exception) {
            // The message names the exception class, the member being resolved when one was found,
            // and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(exception.getClass().getName()).append(" : ");
            sb.append((f__ != null ? f__.toString() : (m__ != null ? m__.toString() : " null ")));
            sb.append(" : ").append(exception.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The unchecked cast lets any throwable propagate without being declared or wrapped; the
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t__) throws T {
        throw (T) t__;
    }

    /**
     * Resolves a field from a key once and caches the Field in the key's slot. The decoded entry
     * has the form class key, backspace, field name, backspace, field-type key, where both keys
     * are base 36 longs passed to loadClass.
     */
    private static Field resolveField(long encoded) {
        int index_ = decodeIndex(encoded);
        Object cached = cache[index_];
        if (cached instanceof String) {
            String encodedS = lookupNames[index_];
            int in_ = encodedS.indexOf('\b');
            String cls_ = encodedS.substring(0, in_);
            // The class key is parsed in base 36 and loaded through the same tables.
            Class c__ = loadClass(Long.parseLong(cls_, 36));
            int cn_ = in_ + 1;
            in_ = encodedS.indexOf('\b', cn_);
            String nin_ = encodedS.substring(cn_, in_);
            String clo_ = encodedS.substring(in_ + 1);
            Class fc_ = loadClass(Long.parseLong(clo_, 36));
            Field f__ = null;
            Class cur_ = c__;
            // The search tries declared fields, then each interface recursively, then moves to the
            // superclass, and it stops with an exception after checking java.lang.Object.
            bingo:
            {
                do {
                    f__ = findDeclaredField(cur_, nin_, fc_);
                    if (f__ != null)
                        break bingo;
                    Class[] ifaces_ = cur_.getInterfaces();
                    if (ifaces_ != null) {
                        for (int i__ = 0; i__ < ifaces_.length; i__++) {
                            f__ = findField(ifaces_[i__], nin_, fc_);
                            if (f__ != null)
                                break bingo;
                        }
                    }
                    if (cur_.getName().equals("java.lang.Object")) {
                        StringBuffer buf__ = new StringBuffer();
                        buf__.append("NoSuchFieldException in ").append(c__.getName());
                        buf__.append(' ').append(fc_.getName());
                        buf__.append(' ').append(nin_);
                        throw new RuntimeException(buf__.toString());
                    }
                    cur_ = cur_.getSuperclass();
                    // A null superclass comes from interfaces and primitives; the search then
                    // continues in the class loaded from a fixed key.
                    if (cur_ == null)
                        cur_ = loadClass(217591476949650l);
                } while (true);
            }
            // Replacing the String marks the slot resolved, so later calls return the cached
            // Field.
            cache[index_] = f__;
            return f__;
        }
        return (java.lang.reflect.Field) cached;
    }

    /**
     * A match needs both an equal name and the identical type object; a subtype or a boxed type
     * does not match.
     */
    private static Field findDeclaredField(Class cls, String name, Class fclass) {
        Field[] fields__ = cls.getDeclaredFields();
        for (Field f_ : fields__) {
            String f_name = f_.getName();
            Class fc_ = f_.getType();
            if (!f_name.equals(name) || (fc_ != fclass))
                continue;
            return f_;
        }
        return null;
    }

    /**
     * Searches the class's own fields first, then its interfaces depth first, and returns the
     * first match or null.
     */
    private static Field findField(Class cls, String name, Class fclass) {
        Field f__ = findDeclaredField(cls, name, fclass);
        if (f__ != null)
            return f__;
        Class[] ifaces_ = cls.getInterfaces();
        if (ifaces_ != null) {
            for (int i__ = 0; i__ < ifaces_.length; i__++) {
                f__ = findField(ifaces_[i__], name, fclass);
                if (f__ != null)
                    return f__;
            }
        }
        return null;
    }

    /**
     * Resolves a method from a key once and caches it. The decoded entry is class key, backspace,
     * name, backspace, then each type key followed by a backspace, with the return type last.
     */
    private static Method resolveMethod(long encoded) {
        int index_ = decodeIndex(encoded);
        Object cached = cache[index_];
        if (cached instanceof String) {
            String encodedS = lookupNames[index_];
            int in_ = encodedS.indexOf('\b');
            String cls_ = encodedS.substring(0, in_);
            Class c__ = loadClass(Long.parseLong(cls_, 36));
            int cn_ = in_ + 1;
            in_ = encodedS.indexOf('\b', cn_);
            String nin_ = encodedS.substring(cn_, in_);
            String clo_;
            // Counts the type entries after the name; the last one is the return type.
            int length = -1;
            int scan_ = in_;
            do {
                ++length;
                ++scan_;
            } while ((scan_ = encodedS.indexOf('\b', scan_)) > -1);
            // length minus one parameter slots; an entry with no types would make this negative.
            Class[] pclasses__ = new Class[length - 1];
            Class rclazz_ = null;
            cn_ = in_ + 1;
            // Every type key is loaded, and the last one left in rclazz_ is the return type.
            for (int i__ = 0; i__ < length; i__++) {
                in_ = encodedS.indexOf('\b', cn_);
                clo_ = encodedS.substring(cn_, in_);
                rclazz_ = loadClass(Long.parseLong(clo_, 36));
                if (i__ < pclasses__.length)
                    pclasses__[i__] = rclazz_;
                cn_ = in_ + 1;
            }
            Class cur_ = c__;
            Method m__ = null;
            // The first pass walks the superclass chain over declared methods only. Reaching
            // Object or a null superclass falls through to the interface pass below.
            tp:
            {
                bingo:
                {
                    do {
                        m__ = findDeclaredMethod(cur_, nin_, rclazz_, pclasses__.length, pclasses__);
                        if (m__ != null)
                            break bingo;
                        if (cur_.getName().equals("java.lang.Object"))
                            break tp;
                        cur_ = cur_.getSuperclass();
                        if (cur_ == null) {
                            cur_ = loadClass(217591476949650l);
                            break tp;
                        }
                    } while (true);
                }
                cache[index_] = m__;
                return m__;
            }
            // The second pass restarts at the original class and searches every interface of each
            // class in the chain, then reports the full signature if nothing matches.
            cur_ = c__;
            bingo:
            {
                do {
                    Class[] ifaces_ = cur_.getInterfaces();
                    if (ifaces_ != null) {
                        for (int i__ = 0; i__ < ifaces_.length; i__++) {
                            m__ = findMethod(ifaces_[i__], nin_, rclazz_, pclasses__.length, pclasses__);
                            if (m__ != null)
                                break bingo;
                        }
                    }
                    if (cur_.getName().equals("java.lang.Object"))
                        break;
                    cur_ = cur_.getSuperclass();
                    if (cur_ == null)
                        cur_ = loadClass(217591476949650l);
                } while (true);
                StringBuffer buf__ = new StringBuffer();
                buf__.append("NoSuchMethodException in ").append(c__.getName());
                buf__.append(' ').append(rclazz_.getName());
                buf__.append(' ').append(nin_).append('(');
                for (int i__ = 0; i__ < pclasses__.length; ) {
                    buf__.append(pclasses__[i__].getName());
                    if (++i__ < pclasses__.length)
                        buf__.append(", ");
                }
                buf__.append(')');
                throw new RuntimeException(buf__.toString());
            }
            // The method found in an interface is cached exactly like a class match.
            cache[index_] = m__;
            return m__;
        }
        return (java.lang.reflect.Method) cached;
    }

    /**
     * A match needs the same name, the identical return type and the identical parameter types in
     * order; no widening or subtype matching is done.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class rclass, int number_, Class[] nclasses) {
        Method[] methods__ = cls.getDeclaredMethods();
        for (Method m_ : methods__) {
            String n_ = m_.getName();
            Class rc_ = m_.getReturnType();
            Class[] pc_ = m_.getParameterTypes();
            if ((!n_.equals(name)) || (rc_ != rclass))
                continue;
            if (pc_.length != number_)
                continue;
            boolean isEq = true;
            for (int i__ = 0; i__ < number_; i__++) {
                if (pc_[i__] == nclasses[i__])
                    continue;
                isEq = false;
                break;
            }
            if (!isEq)
                continue;
            return m_;
        }
        return null;
    }

    /**
     * Searches declared methods, then interfaces recursively, and returns the first match or null.
     */
    private static Method findMethod(Class cls, String name, Class rclass, int number_, Class[] nclasses) {
        Method m_ = findDeclaredMethod(cls, name, rclass, number_, nclasses);
        if (m_ != null)
            return m_;
        Class[] ifaces_ = cls.getInterfaces();
        if (ifaces_ != null) {
            for (int i__ = 0; i__ < ifaces_.length; i__++) {
                m_ = findMethod(ifaces_[i__], name, rclass, number_, nclasses);
                if (m_ != null)
                    return m_;
            }
        }
        return null;
    }

    /**
     * Decoded names per slot; null until decodeIndex fills the slot.
     */
    private static final String[] lookupNames = new String[5];
    /**
     * Per slot, a String means unresolved; after resolution it holds a Class, Field or Method.
     */
    private static final Object[] cache = new Object[5];

    static {
        // The tables must be filled before any key is resolved.
        initCache();
    }

    /**
     * Fills five slots. Slot 1 is stored already resolved to int.class with a name set, so neither
     * decoding nor Class.forName runs for it; the other slots hold String placeholders.
     */
    private static void initCache() {
        int cn_ = -1;
        Object[] cache__ = cache;
        cache__[++cn_] = "";
        cache__[++cn_] = int.class;
        lookupNames[cn_] = "java/lang/Integer";
        cache__[++cn_] = "";
        cache__[++cn_] = "";
        cache__[++cn_] = "";
    }

    /**
     * Holds the outcome of one lazy linking step, either a value or a LinkageError, in one of
     * three shared cells.
     */
    private static final class IndyLinker {
        /**
         * Cell 0 is the linked call site, cell 1 the bootstrap handle and cell 2 the target
         * handle.
         */
        static final AtomicReferenceArray<IndyLinker> cells = new AtomicReferenceArray<>(3);

        final Object value;

        /**
         * When set, get rethrows it on every call, so a failed link is not retried.
         */
        final LinkageError error;

        IndyLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first outcome stored; a racing thread gets the stored
         * outcome, not its own.
         */
        static IndyLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap and checks that it returned a CallSite whose target type equals the
         * MethodType passed as the third argument. Errors pass through unchanged, and other
         * throwables are wrapped in BootstrapMethodError.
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
         * Requires a bootstrap that takes a Lookup first and at least two parameters. Its result
         * is passed through an identity handle of the class in the third argument, which fails if
         * the value does not fit that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Maps a reflective exception to the matching LinkageError: illegal access, missing method
         * and missing field each get their own error, and anything else gets
         * IncompatibleClassChangeError. A LinkageError cause is returned as is.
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
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchecked, so checked exceptions from invokeExact reach the
         * caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * decodeIndex runs first so the slot's name is ready; the Class is then loaded once and cached
     * in place of the String. A load failure is rethrown with only its text.
     */
    private static Class loadClass(long encodedL) {
        int index_ = decodeIndex(encodedL);
        Object cached = cache[index_];
        try {
            if (cached instanceof String) {
                Class cls = Class.forName(lookupNames[index_]);
                cache[index_] = cls;
                return cls;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (java.lang.Class) cached;
    }

    // Decodes the entry selected by the key's top bits once and returns its index.
    private static int decodeIndex(long encodedL) {
        // The top 18 bits of the key select the slot.
        int index_ = (int) (encodedL >>> 46);
        // A slot is decoded at most once: a filled name, or an already resolved entry, returns the
        // index at once.
        if (lookupNames[index_] != null)
            return index_;
        Object cached = cache[index_];
        if (!(cached instanceof String))
            return index_;
        // Bits 42 to 47 choose a base value from the switch below.
        int code_ = (int) ((encodedL >>> 42) & 63);
        int _bt_;
        switch (code_) {
            case 0:
                _bt_ = 38;
                break;
            case 1:
                _bt_ = 2;
                break;
            case 2:
                _bt_ = 52;
                break;
            case 3:
                _bt_ = 1;
                break;
            case 4:
                _bt_ = 15;
                break;
            case 5:
                _bt_ = 41;
                break;
            case 6:
                _bt_ = 62;
                break;
            case 7:
                _bt_ = 32;
                break;
            case 8:
                _bt_ = 37;
                break;
            case 9:
                _bt_ = 22;
                break;
            case 10:
                _bt_ = 44;
                break;
            case 11:
                _bt_ = 63;
                break;
            case 12:
                _bt_ = 27;
                break;
            case 13:
                _bt_ = 57;
                break;
            case 14:
                _bt_ = 33;
                break;
            case 15:
                _bt_ = 53;
                break;
            case 16:
                _bt_ = 14;
                break;
            case 17:
                _bt_ = 9;
                break;
            case 18:
                _bt_ = 49;
                break;
            case 19:
                _bt_ = 56;
                break;
            case 20:
                _bt_ = 21;
                break;
            case 21:
                _bt_ = 11;
                break;
            case 22:
                _bt_ = 59;
                break;
            case 23:
                _bt_ = 17;
                break;
            case 24:
                _bt_ = 4;
                break;
            case 25:
                _bt_ = 18;
                break;
            case 26:
                _bt_ = 40;
                break;
            case 27:
                _bt_ = 30;
                break;
            case 28:
                _bt_ = 29;
                break;
            case 29:
                _bt_ = 45;
                break;
            case 30:
                _bt_ = 31;
                break;
            case 31:
                _bt_ = 6;
                break;
            case 32:
                _bt_ = 20;
                break;
            case 33:
                _bt_ = 10;
                break;
            case 34:
                _bt_ = 34;
                break;
            case 35:
                _bt_ = 48;
                break;
            case 36:
                _bt_ = 60;
                break;
            case 37:
                _bt_ = 47;
                break;
            case 38:
                _bt_ = 42;
                break;
            case 39:
                _bt_ = 35;
                break;
            case 40:
                _bt_ = 39;
                break;
            case 41:
                _bt_ = 55;
                break;
            case 42:
                _bt_ = 36;
                break;
            case 43:
                _bt_ = 50;
                break;
            case 44:
                _bt_ = 7;
                break;
            case 45:
                _bt_ = 16;
                break;
            case 46:
                _bt_ = 12;
                break;
            case 47:
                _bt_ = 3;
                break;
            case 48:
                _bt_ = 8;
                break;
            case 49:
                _bt_ = 19;
                break;
            case 50:
                _bt_ = 13;
                break;
            case 51:
                _bt_ = 43;
                break;
            case 52:
                _bt_ = 58;
                break;
            case 53:
                _bt_ = 54;
                break;
            case 54:
                _bt_ = 26;
                break;
            case 55:
                _bt_ = 61;
                break;
            case 56:
                _bt_ = 5;
                break;
            case 57:
                _bt_ = 0;
                break;
            case 58:
                _bt_ = 25;
                break;
            case 59:
                _bt_ = 28;
                break;
            case 60:
                _bt_ = 24;
                break;
            case 61:
                _bt_ = 51;
                break;
            case 62:
                _bt_ = 46;
                break;
            default:
                _bt_ = 23;
                break;
        }
        int base_ = _bt_;
        int[] keys_ = new int[6];
        for (int i__ = 0; i__ < 6; i__++) {
            // The low 42 bits form six 7-bit groups, taken from the high group down, each reduced
            // by the base modulo 128. Example: a group of 5 with a base of 10 gives 123.
            int key_ = (int) ((encodedL >>> (7 * (6 - 1 - i__))) & 0x7fL) - base_;
            if (key_ < 0)
                key_ += 128;
            keys_[i__] = key_;
        }
        String chars_ = (java.lang.String) cached;
        char[] chTemp = chars_.toCharArray();
        for (int i__ = 0; i__ < chTemp.length; i__++) {
            int ek_ = keys_[i__ % keys_.length];
            // A zero key ends decoding, so the characters after it are kept unchanged.
            if (ek_ == 0)
                break;
            // Keys repeat cyclically across the characters.
            chTemp[i__] = (char) (chTemp[i__] ^ ek_);
        }
        // The name is stored per slot, so later lookups of the same slot skip decoding.
        lookupNames[index_] = new String(chTemp);
        return index_;
    }

    /**
     * Links the cell 0 call site on first use, or reuses the stored one. It then calls the site's
     * target with exactly an int and a long returning String, which the site type requires for
     * invokeExact. A stored link failure is rethrown on every call.
     */
    private static String invokeSite(int index, long value) {
        IndyLinker linked = IndyLinker.cells.get(0);
        if (linked == null) {
            try {
                MethodType type = siteType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = bootstrapHandle();
                // The bootstrap gets the lookup, the site name and the site type, and site checks
                // that the result's target type equals that type.
                linked = IndyLinker.keep(0, IndyLinker.site(bootstrap, lookup, "", type), null);
            } catch (LinkageError error) {
                linked = IndyLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((MethodHandle) ((CallSite) linked.get()).getTarget()).invokeExact(index, value);
        } catch (Throwable error) {
            throw IndyLinker.pass(error);
        }
    }

    /**
     * Exact site type (int, long) returning String, matching the invokeExact call in invokeSite.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                int.class, long.class
        });
    }

    /**
     * Looks up a static bootstrap of this class once and keeps either the handle or the mapped
     * error in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinker linked = IndyLinker.cells.get(1);
        if (linked == null) {
            try {
                Class<?> owner = ShapeBody.class;
                MethodType type = bootstrapType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = IndyLinker.keep(1, lookup.findStatic(owner, "", type), null);
            } catch (ReflectiveOperationException error) {
                linked = IndyLinker.keep(1, null, IndyLinker.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature with a Lookup, a name and a MethodType, returning a CallSite, the same
     * shape as makeCallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    /**
     * Looks up the static first-call target once and keeps the handle or error in cell 2, which
     * makeCallSite then binds.
     */
    private static MethodHandle targetHandle() {
        IndyLinker linked = IndyLinker.cells.get(2);
        if (linked == null) {
            try {
                Class<?> owner = ShapeBody.class;
                MethodType type = targetType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = IndyLinker.keep(2, lookup.findStatic(owner, "", type), null);
            } catch (ReflectiveOperationException error) {
                linked = IndyLinker.keep(2, null, IndyLinker.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinker.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature matching bootstrapTarget: the lookup, the site, the name and the type, followed by
     * the collected call arguments.
     */
    private static MethodType targetType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        });
    }

}
