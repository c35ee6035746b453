/*
 * Builds a group sprite that starts hidden, owns a list of child actions, flips their visibility
 * each time step is called, and reports its net value and total differently depending on that flip
 * state. The enabled flag is the shared state: isFinished reports it, step toggles it, and
 * refreshChildren pushes its inverse to every child as visibility. The static part is a linkage
 * layer. Keys packed into longs select slots in two five-entry caches, and decodeIndex turns a
 * slot's stored text into readable text. decodeClass, decodeMethod and decodeField turn that text
 * into reflective objects, bootstrap and bootstrapInvoke install them as method handles on mutable
 * call sites at first call, and Linkage keeps the first outcome of each one-time lookup.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Represents a group of nodes.
 */
public abstract class GroupNode extends Sprite implements Steppable {

    /**
     * Starts true, so a new group reports itself finished and its children hidden until the first
     * step.
     */
    private boolean enabled = true;
    /**
     * Children are also registered as the sprite's actions by addChildren; membership here is what
     * excludes them from the subtraction in getNetValue.
     */
    List<Action> children;


    public GroupNode(String title, String name) {
        super(name);

        this.children = new ArrayList<Action>();
        this.setColor(Palette.groupColor);
        this.setWidth(300.0);
        this.setHeight(100.0);

        // The group itself starts hidden and its label is read-only; only the caption carries the
        // editable title and name.
        this.setVisible(false);
        this.getLabel().setEditable(false);
        // The label text comes from callSiteValue, which links its call site on first use and
        // caches it in Linkage cell 1; a linkage failure there propagates out of this constructor.
        getLabel().setText(callSiteValue (6331, 305877562616768L));


        this.setCaption(new CaptionWidget(this, title, name));
    }

    public void onUpdate() {
    }

    @Override
    public boolean isFinished() {
        // Returns the flag directly, so "finished" is true exactly while the children are hidden.
        return enabled;
    }


    /**
     * Returns the sprite value of this group node.  Unless this group node
     * is finished, the totals of the visible actions that are neither
     * children of this group nor equal to the scroll bar are subtracted
     * from it.
     *
     * @return the value for this group node
     */
    @Override
    public double getNetValue() {
        double value = super.getNetValue();

        // A finished group skips the loop and reports the plain sprite value.
        if (isFinished()) {
            return value;
        }

        double total = 0.0;
        for (Action action : this.getActions()) {
            // Only visible actions outside this group's children and other than the scroll bar
            // count; contains compares with equals and scans the list linearly.
            if (action.isVisible() && !children.contains(action) && !action.equals(this.getScrollBar())) {
                total += action.getTotal();
            }
        }

        // Example: a sprite value of 10 with two qualifying actions whose totals are 3 and 2 gives
        // 10 - 5 = 5.
        return value - total;
    }

    /**
     * Returns the remaining frames of the sprite plus one.
     *
     * @return the remaining frames of this group node
     * @see Sprite#getRemainingFrames()
     */
    @Override
    public double getRemainingFrames() {
        return super.getRemainingFrames() + 1;
    }

    /**
     * Returns the total of the scroll bar while this group node is
     * finished, otherwise the total of the sprite.
     *
     * @return the total of this group node
     * @see Sprite#getTotal()
     */
    @Override
    public double getTotal() {
        if (this.isFinished()) {
            // While finished, the scroll bar's total stands in for the group's own total.
            return getScrollBar().getTotal();
        }
        return super.getTotal();
    }

    /**
     * Returns the remaining time of the sprite minus one.
     *
     * @return the remaining time of this group node
     * @see Sprite#getRemainingTime()
     */
    @Override
    public double getRemainingTime() {
        return super.getRemainingTime() - 1;
    }

    /**
     * Returns the actions that are children of this group node.
     */
    public List<Action> getChildren() {
        return children;
    }

    /**
     * Adds the specified actions as children of this group node.
     *
     * @param children the actions that will be children of this group
     * node
     */
    public void addChildren(Action... children) {
        // The order matters: the actions go into the child list first, then into the sprite's
        // actions, then refreshChildren gives them visibility and color matching the current flag.
        // Duplicates are kept, since both the list and the varargs are added as given.
        Collections.addAll(this.getChildren(), children);
        this.addActions(children);
        this.refreshChildren();
    }

    @Override
    public void step() {
        // Each call flips the state, so two steps return the group and its children to where they
        // began.
        enabled = !enabled;
        this.refreshChildren();
    }

    private void refreshChildren() {
        for (Action child : this.getChildren()) {
            // Children are visible exactly when the group is not enabled.
            child.setVisible(!enabled);
            // The base color is reset on every refresh, so a child whose link or target has gone
            // back to null loses the darker shade it had before.
            child.setColor(Palette.memberColor);

            if (child.getLink() != null && child.getLink().getTarget() != null) {
                child.setColor(Palette.memberColor.darker());
            }
        }

        // One redraw after all children are updated instead of one per child.
        this.redraw();
    }
    /**
     * Each of the five slots holds either still-encoded text or, once resolved, a Class, Method or
     * Field; the slot number comes from the top bits of a key.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text per slot; a non-null entry means that slot's text has already been decoded.
     */
    private static final String[] stringCache = new String[5];

    // Decodes the table entry selected by the key once and returns its index.
    private static int decodeIndex(long v) {
        // The slot is the key shifted right by 46, so keys must carry a value from 0 to 4 there or
        // the array access throws.
        int index = (int)(v >>> 46);
        // Decoding happens once per slot; later calls, and slots already holding a resolved
        // object, return the index unchanged.
        if (stringCache[index] != null) return index;
        Object x = resolvedCache[index];
        if (!(x instanceof String)) return index;
        int k = 0;
        // Six bits starting at bit 42 pick a shift k from this table; every selector value,
        // including the default, yields a shift from 0 to 63.
        switch((int)(v >>> 42 & 63)) {

case 0: k = 38; break;

case 1: k = 32; break;

case 2: k = 20; break;

case 3: k = 56; break;

case 4: k = 14; break;

case 5: k = 50; break;

case 6: k = 22; break;

case 7: k = 8; break;

case 8: k = 33; break;

case 9: k = 30; break;

case 10: k = 25; break;

case 11: k = 29; break;

case 12: k = 2; break;

case 13: k = 11; break;

case 14: k = 62; break;

case 15: k = 10; break;

case 16: k = 45; break;

case 17: k = 27; break;

case 18: k = 28; break;

case 19: k = 63; break;

case 20: k = 19; break;

case 21: k = 44; break;

case 22: k = 15; break;

case 23: k = 17; break;

case 24: k = 0; break;

case 25: k = 55; break;

case 26: k = 24; break;

case 27: k = 46; break;

case 28: k = 6; break;

case 29: k = 57; break;

case 30: k = 12; break;

case 31: k = 34; break;

case 32: k = 54; break;

case 33: k = 51; break;

case 34: k = 58; break;

case 35: k = 60; break;

case 36: k = 4; break;

case 37: k = 23; break;

case 38: k = 49; break;

case 39: k = 16; break;

case 40: k = 31; break;

case 41: k = 35; break;

case 42: k = 37; break;

case 43: k = 40; break;

case 44: k = 47; break;

case 45: k = 36; break;

case 46: k = 5; break;

case 47: k = 18; break;

case 48: k = 41; break;

case 49: k = 42; break;

case 50: k = 9; break;

case 51: k = 61; break;

case 52: k = 52; break;

case 53: k = 26; break;

case 54: k = 3; break;

case 55: k = 43; break;

case 56: k = 13; break;

case 57: k = 1; break;

case 58: k = 59; break;

case 59: k = 39; break;

case 60: k = 48; break;

case 61: k = 53; break;

case 62: k = 21; break;

default: k = 7; break;

        }
        // The low 42 bits are read as six 7-bit fields, first field from bits 35 to 41, and k is
        // subtracted modulo 128 from each. Example: a field of 3 with a shift of 10 gives -7,
        // which wraps to 121.
        int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int data = (int)(v >>> (7 * (5 - i)) & 127);
            data -= k;
            if (data < 0) data += 128;
            keys[i] = data;
        }

        char[] result = ((String) x).toCharArray();

        // Characters are XORed with the six keys in rotation, so an eight-character text uses keys
        // 0 to 5 and then 0 and 1 again. A zero key stops the loop and leaves the remaining
        // characters unchanged.
        for (int i = 0; i < result.length; ++i) {
            int modulus = keys[i % keys.length];
            if (modulus == 0) break;
            result[i] = (char) (result[i] ^ modulus);
        }
        // The decoded text is cached here while resolvedCache keeps the original String, which the
        // decode methods replace with the resolved object.
        stringCache[index] = new String(result);
        return index;
    }
    private static Method decodeMethod(long v) {

        // Resolves a key to a Method and caches it in the slot, so later calls with the same slot
        // return the cached object.
        int index = decodeIndex(v);
        Object x = resolvedCache[index];
        if (!(x instanceof String)) return (Method)x;

        String s = stringCache[index];
        // Decoded text is split on backspace characters: a base-36 class key, the method name,
        // then one base-36 class key per type, each ending in a separator.
        int i = s.indexOf('\b', 0);
        long bits = Long.parseLong(s.substring(0, i), 36);
        Class owner = decodeClass(bits);
        int j = i + 1;

        i = s.indexOf('\b', j);
        String mName = s.substring(j, i);

        // Counts the separators after the name's separator, which is the number of type keys.
        // Example: "A\bm\bP\bQ\bR\b" gives c = 3, two parameters and return type R.
        int c = -1;
        int k = i;
        do {
            c += 1;
            k += 1;
        } while ((k = s.indexOf('\b', k)) > -1);
        Class[] params;
        params = new Class[c - 1];

        j = i + 1;
        Class ret = null;
        // Each type key is decoded in turn; the last one read is left in ret as the return type,
        // and the earlier ones fill params.
        for (int acc = 0; acc < c; ++acc) {
            k = s.indexOf('\b', j);
            bits = Long.parseLong(s.substring(j, k), 36);
            ret = decodeClass(bits);
            if (acc < c - 1) params[acc] = ret;
            j = k + 1;
        }

        // First pass walks from the owner up the superclass chain, looking only at declared
        // methods with an exact name, return type and parameter match.
        Class target = owner;
        while (true) {
            Method methodx = findDeclaredMethod(target, mName, ret, c-1, params);
            if (methodx != null){ resolvedCache[index] = methodx; return methodx; }
            if (target.getName().equals("java.lang.Object")) break;
            target = target.getSuperclass();
            // A chain that ends without reaching Object stops this pass.
            if (target == null){ decodeClass(258097165381643L); break; }
        }

        // Second pass searches the interfaces of each class on the same chain, recursing into
        // their superinterfaces; when the chain runs out, the walk continues from the class the
        // key resolves to.
        target = owner;
        while (true) {
            Class[] ifaces = target.getInterfaces();
            if (ifaces != null) {
                for (int b = 0; b < ifaces.length; b++) {
                    Method methodx = findMethodInInterfaces(ifaces[b], mName, ret, c-1, params);
                    if (methodx != null){ resolvedCache[index] = methodx; return methodx; }
                }
            }
            if (target.getName().equals("java.lang.Object")) { break; }
            else {
            target = target.getSuperclass();
                if (target == null){ target = decodeClass(258097165381643L); }}
        }

        // When neither pass finds a match, the failure names the owner, return type, method name
        // and parameter types.
        StringBuffer ss = new StringBuffer();
        ss.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
        ss.append(ret.getName()).append(' ').append(mName).append('(');
        for(int a = 0; a < c-1; a++){
        ss.append(params[a].getName());
        if(a + 1 < c-1) ss.append(", ");
        }
        ss.append(')');
        throw new RuntimeException(ss.toString());

    }
    private static Class decodeClass(long v) {
        // Loads the slot's decoded text with Class.forName and caches the Class; a slot already
        // holding a Class is returned as is.
        int index = decodeIndex(v);
        Object x = resolvedCache[index];
        try {
            if (x instanceof String){
                 Class c = Class.forName(stringCache[index]);
                resolvedCache[index] = c; return c;
            }
        } catch (Exception e) {
            // Any loading failure surfaces as a RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        return (Class) x;
    }
    private static Method findDeclaredMethod(final Class owner, final String mName, final Class ret, int c, Class[] params) {
        // Matching uses identity on Class objects, so a type loaded by another class loader does
        // not match.
        for (Method methodx : owner.getDeclaredMethods()) {
            if (methodx.getName().equals(mName) && methodx.getReturnType() == ret) {
                Class[] paramTypes = methodx.getParameterTypes();
                if (paramTypes.length == c ) {
                    int b = 0;
                    for (; b < c; ++b) if (paramTypes[b] != params[b]) break;
                    if (b >= c) return methodx;
                }
            }
        }
        return null;
    }
    private static Method findMethodInInterfaces(final Class c, final String mName, final Class ret, int rem, Class[] params) {
        // Depth-first: the interface's own declared methods are searched before those of each
        // superinterface, in declaration order.
        Method methodx = findDeclaredMethod(c, mName, ret, rem, params);
        if (methodx != null) return methodx;

        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for(int i = 0; i < ifaces.length; i++) {
                Method methodx1 = findMethodInInterfaces(ifaces[i], mName, ret, rem, params);
                if (methodx1 != null) return methodx1;
            }
        }
        return null;
    }
    private static Field decodeField(long v) {

        // Field keys follow the method layout with three parts: owner key, field name, and a type
        // key that runs to the end of the text with no trailing separator.
        int index = decodeIndex(v);
        Object x = resolvedCache[index];
        if (!(x instanceof String))
            return (Field)x;

        String s = stringCache[index];
        int i = s.indexOf('\b', 0);
        long bits = Long.parseLong(s.substring(0, i), 36);
        Class owner = decodeClass(bits);
        int j = i + 1;

        i = s.indexOf('\b', j);
        String fName = s.substring(j, i);

        j = i + 1;
        bits = Long.parseLong(s.substring(j), 36);
        Class fieldType = decodeClass(bits);

        Class target = owner;
        // Per class, declared fields are searched before interface fields; only then does the walk
        // move to the superclass.
        while (true) {
            Field fieldx = findDeclaredField(target, fName, fieldType);
            if (fieldx != null){ resolvedCache[index] = fieldx; return fieldx; }

            Class[] ifaces = target.getInterfaces();
            if (ifaces != null) {
                for(int a = 0; a < ifaces.length; a++) {
                    Field fieldx1 = findFieldInInterfaces(ifaces[a], fName, fieldType);
                    if (fieldx1 != null){ resolvedCache[index] = fieldx1; return fieldx1; }
                }}

            // Reaching Object without a match throws, naming the owner, type and field name.
            if (target.getName().equals("java.lang.Object")) {
                StringBuffer ss = new StringBuffer();
                ss.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
                ss.append(fieldType.getName()).append(' ').append(fName);
                throw new RuntimeException(ss.toString());
            }else{
                target = target.getSuperclass();
            }
            if (target == null){ target = decodeClass(258097165381643L); }
        }
    }
    private static Field findDeclaredField(final Class owner, final String name, final Class type) {
        // Needs both the name and the exact declared type to match; the first such field in
        // declaration order wins.
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    private static Field findFieldInInterfaces(final Class c, final String name, final Class type) {
        Field fieldx = findDeclaredField(c, name, type);
        if (fieldx != null) return fieldx;
        Class[] ifaces = c.getInterfaces();
        if (ifaces != null) {
            for(int i = 0; i < ifaces.length; i++) {
                Field fieldx1 = findFieldInInterfaces(ifaces[i], name, type);
                if (fieldx1 != null) return fieldx1;
            }
        }
        return null;
    }
    // Creates a call site whose first call resolves and links the real target.
    private static CallSite bootstrap(MethodHandles.Lookup l, String callName, MethodType type) {
        // The site's first target gathers all call arguments into an Object[] and passes them to
        // the bootstrapHandle method, whose bootstrapType shape matches bootstrapInvoke.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle mh = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
            // Binds the lookup, the site, the call name and the type as leading arguments, leaving
            // only the collected array to be passed per call.
            mh = MethodHandles.insertArguments(mh, 0, l, callSite, callName, type);
            // Casts the handle to the exact site type so the site accepts it as a target.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + callName + " : " + type.toString(), e);
        }
    }
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite callSite, String callName, MethodType type, long value) {
        MethodHandle mh;
        Field field = null;Method method= null;
        // The first character of the call name picks the kind of member: four tags select field
        // getters and setters, static or not, and for methods one tag selects a virtual lookup,
        // one a static lookup, and any other a special lookup.
        char tag = callName.charAt(0);
        try {
            if (tag == '£' || tag == 'ý' || tag == 'ÿ' || tag == 'À') {
                field = decodeField(value);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();

                if (tag == '£') {
                    mh = l.findGetter(owner, name, fieldType);
                }
                else if (tag == 'ý') {
                    mh = l.findSetter(owner, name, fieldType);
                }
                else if (tag == 'ÿ') {
                    mh = l.findStaticGetter(owner, name, fieldType);
                }
                else {
                    mh = l.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = decodeMethod(value);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (tag == 'ã') {
                    mh = l.findVirtual(owner, name, mt);
                }
                else if (tag == 'Z') {
                    mh = l.findStatic(owner, name, mt);
                }
                else {
                    mh = l.findSpecial(owner, name, mt, owner);
                }
            }

            // The call site's last parameter is the long key, which the real member does not take,
            // so it is dropped from the resolved handle.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
            return mh;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    private static Object bootstrapInvoke(MethodHandles.Lookup l, MutableCallSite callSite, String callName, MethodType type, Object[] extra) {
        try {
            // The key must be the last collected argument, matching the long that resolveHandle
            // drops.
            long value = (long) extra[extra.length - 1];
            MethodHandle mh = resolveHandle(l, callSite, callName, type, value);
            // Relinking means later calls through this site go straight to the resolved member
            // without resolving again.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // This first call still has to be completed, so the collected arguments are spread
            // back out and passed to the resolved handle.
            return mh.asSpreader(Object[].class, extra.length).invoke(extra);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // Generic erasure lets any throwable, checked or not, leave unwrapped; the declared return
        // type only lets callers write throw in front of the call.
        throw (T) t;
    }
    /**
     * A one-time lookup result: either a value or the error it failed with.
     */
    private static final class Linkage {
        /**
         * Cell 0 holds the bootstrapHandle result, cell 1 the call site used by callSiteValue, and
         * cell 2 the callSiteHandle result.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // When threads race, compareAndSet keeps the first stored result, and every caller
            // gets back whatever the cell holds.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown again on every call, so one failed lookup is never
                // retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            Object target;
            try {
                target = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals args[2]. These
                // checks throw RuntimeExceptions, which the outer catch wraps in a
                // BootstrapMethodError.
                if (!(target instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException ();
                }
                java.lang.invoke.CallSite callSite =
                        (java.lang.invoke.CallSite) target;
                MethodType type = callSite.getTarget().type();
                Object expectedType = args[2];
                if (!type.equals(expectedType)) {
                    throw new WrongMethodTypeException ();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError (t);
            }
            return target;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; otherwise a
                // bare BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) !=
                        MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError ();
                }
                Class constantType = (Class) args[2];
                MethodHandle converter = MethodHandles.identity(constantType);
                Object result = bootstrap.invokeWithArguments(args);
                // Invoking the identity handle converts the result to the type given in args[2]; a
                // result of the wrong type fails the cast and is wrapped in a
                // BootstrapMethodError.
                return converter.invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError (t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the reflective exception maps to
            // the matching error, for example NoSuchFieldException to NoSuchFieldError, and any
            // other exception to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError (e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The lookup runs only while cell 0 is empty; racing threads may each look up, but only
        // the first stored result is used.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                        .findStatic(GroupNode.class, "", bootstrapType()
                                );
                linkage = Linkage.keep(0, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Shape of the method reached on the first call through a call site built by bootstrap:
        // lookup, site, call name, site type, then the collected arguments.
        Class<?>[] types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    private static String callSiteValue (int keyData, long keyValue) {
        // Cell 1 caches the linked call site, so the bootstrap runs at most once for stored
        // results, and a failure stays stored.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {

            try {
                // args[2] here is stringType, which Linkage.site checks against the target type of
                // the returned call site.
                Object site = Linkage.site(callSiteHandle(), MethodHandles.lookup(), "", stringType());
                linkage = Linkage.keep(1, site, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        try {
            // invokeExact needs the call to have exactly the stringType shape, hence the int and
            // long arguments and the String cast on the result.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(keyData, keyValue);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle callSiteHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // The handle has the callSiteBootstrapType shape, which is the same shape as
                // bootstrap.
                MethodHandle handle = MethodHandles.lookup().findStatic(GroupNode.class, "", callSiteBootstrapType());
                linkage = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType callSiteBootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType stringType() {
        // Type of the string call site: an int and a long key in, a String out.
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }
    private static void initTables() {
        // Slots 0, 2, 3 and 4 hold text still to be decoded. Slot 1 already holds a resolved Class
        // and a preset string, so decodeIndex returns it untouched.
        Object[] x = resolvedCache;    x[0] = "";

        x[1] = int.class;

        stringCache[1] = "java/lang/Integer";

        x[2] = "";x[3] = "";x[4] = "";

    }

    static {
        // Runs once at class initialization, after the two cache arrays above have been created,
        // so every key lookup sees filled tables.
        initTables();
}

}
