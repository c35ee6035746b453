/*
 * Shows a notification box that counts down from a set duration, draws a progress bar that shrinks
 * with the time left, and collapses when the time is up. The timing state is two longs, duration
 * and deadline: restart and setDuration reset them, getProgress reads them, and render uses
 * getProgress each frame. The static part of the class is a lazy linking layer. Slot numbers are
 * decoded into names, resolved through reflection into classes, fields and methods, and bound into
 * MutableCallSite targets the first time each site is called. CallSiteLink cells keep each built
 * handle, or its linkage error, so it is only built once.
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

import org.lwjgl.opengl.GL11;

public class TimedAlert
        extends Widget {
    /**
     * Resized on every render to twice the box size before it is drawn, so the size given here is
     * replaced on the first frame.
     */
    private final Box panel = new Box(0, 0);

    /**
     * Supplies the message colour for every kind except ALERT.
     */
    private Style style = new Style();

    /**
     * Full countdown length in milliseconds, used as the divisor in getProgress.
     */
    private long duration;
    /**
     * Absolute wall-clock time from System.currentTimeMillis, so isExpired and getProgress both
     * shift if the system clock is changed.
     */
    private long deadline;

    /**
     * The display data goes to Widget, and restart then starts the countdown from the moment of
     * construction.
     */
    public TimedAlert(AlertKind kind, String message, DoublePair site, double w, double h, long duration) {
        super(kind, message, site, w, h);
        this.duration = duration;
        this.restart(duration);
    }

    @Override
    public void update(double x, double y) {
        this.collapse();
    }

    public boolean isExpired() {
        try {
            // Inclusive: the alert counts as expired in the very millisecond the deadline is
            // reached.
            return System.currentTimeMillis() >= this.deadline;
        } catch (RenderException e) {
            throw toRuntime(e);
        }
    }

    /**
     * Does the same as setDuration: it replaces the length and restarts from now. For example,
     * restart(3000) at time 10000 sets the deadline to 13000.
     */
    public void restart(long duration) {
        this.duration = duration;
        this.deadline = System.currentTimeMillis() + duration;
    }

    @Override
    public void collapse() {
        // The target value 5.0 goes to Widget. render also calls this once progress reaches zero.
        this.setTarget(5.0);
    }

    public void setDuration(long duration) {
        this.duration = duration;
        this.deadline = System.currentTimeMillis() + duration;
    }

    public long getDuration() {
        return duration;
    }

    public long getDeadline() {
        return deadline;
    }

    public double getProgress() {
        // Fraction of time left, clamped to [0, 1]. With duration 5000 and 2000 ms left this gives
        // 0.4. After the deadline the quotient is negative and clamps to 0.
        return Math.max(Math.min((double) (this.deadline - System.currentTimeMillis()) / (double) this.duration, 1.0), 0.0);
    }

    @Override
    public boolean isFinished() {
        try {
            // Finished depends on the width Widget reports reaching 1.0, not on the timer.
            return this.getWidth() >= 1.0;
        } catch (RenderException e) {
            throw toRuntime(e);
        }
    }

    @Override
    public double getBoxWidth() {
        double margin = 18.0;
        // Adds an 18 px margin after enforcing a minimum of 118. A super width of 80 gives
        // max(118, 80) + 18 = 136, and 150 gives 168.
        return Math.max(100.0 + margin, super.getBoxWidth()) + margin;
    }

    @Override
    public double getBoxHeight() {
        return super.getBoxHeight();
    }

    @Override
    public void render(double x, double y) {
        // Reciprocal of the display scale factor.
        float scaleFactor = (float)(1.0 / AppController.current.getDisplay().getScaleFactor());
        // Records whether the capability is on, so the end of render can turn it back on.
        boolean blendEnabled = GL11.glIsEnabled(3042);
        float renderScale = 1.0f / scaleFactor;
        // The box sits at the passed position, offset by the widget's own width and height, plus a
        // 3 px horizontal gap.
        double alertX = (double)this.getWidth() + x + 3.0;
        double alertY = (double)this.getHeight() + y;
        double alertWidth = this.getBoxWidth();
        // Each dimension is truncated to int before it is doubled, so a box width of 136.7 gives a
        // panel width of 272.
        this.panel.setSize((int)alertWidth * 2, (int)this.getBoxHeight() * 2);
        this.panel.draw((int)(alertX), (int)(alertY), 20.0f, 3.0f);
        Color color = this.getColor();

        try {

            // Translucent black background (alpha 173 of 255) with a shadow under the box.
            RenderUtils.drawRectWithShadow(
                    alertX,
                    alertY,
                    alertWidth,
                    this.getBoxHeight(),
                    new Color(0, 0, 0, 173),
                    true,
                    3.0f,
                    1.0f
            );

            // Opaque dark grey glow outline over the same rectangle.
            RenderUtils.drawRoundedRectGlow(
                    alertX,
                    alertY,
                    alertWidth,
                    this.getBoxHeight(),
                    new Color(48, 48, 48, 255),
                    3.0f,
                    1.0f,
                    1.0f
            );

            // Title texture in the widget colour, shifted 4 px left and 6 px up from the box
            // corner.
            TextureDraw.drawTextureScaled(
                    color,
                    (float)alertX - 4.0f,
                    (float)alertY - 6.0f,
                    getTitle(),
                    1.0f,
                    true
            );

            // ALERT alerts draw one more texture at 0.65 scale. Its text comes from textSite,
            // which goes through the call-site layer below.
            if (this.getKind().equals(AlertKind.ALERT)) {
                TextureDraw.drawTextureScaled(
                        color,
                        (float)alertX - 2.0f,
                        (float)alertY,
                        textSite(8696, 286579325270548L),
                        0.65f,
                        false
                );
            }

        } catch (RenderException e) {
            throw toRuntime(e);
        }

        // The message is drawn 23 px in from the left edge. ALERT uses the kind's RGB colour and
        // other kinds use the style colour.
        AppController.current.getMonitor().getFont(0.9, true).drawString(
                this.getMessage(),
                alertX + 23.0,
                alertY + 8.0,
                this.getKind().equals(AlertKind.ALERT) ?
                        new Color(this.getKind().getRgb()) :
                        this.style.textColor
        );
        // Content goes 13 px below the message line.
        this.getContent().draw(alertX + 23.0, alertY + 21.0);
        // In [0, 1], taken from getProgress.
        double progress = this.getProgress();

        try {
            if (progress < 100.0) {
                // Bar 1.5 px above the bottom edge whose width scales with the time left. With a
                // box width of 136 and progress 0.5 it is 67 px wide.
                RenderUtils.drawRectWithShadow(alertX + 1.0, alertY + this.getBoxHeight() - 1.5,
                        alertWidth * progress - 1.0, 0.5,
                        new Color(this.getKind().getRgb()), false, 1.0f, 1.0f);
            }
        } catch (RenderException e) {
            throw toRuntime(e);
        }
        // Once the countdown is empty, every rendered frame asks for a collapse again.
        if (progress <= 0.0) {
            this.collapse();
        }

        try {
            // Resets the GL colour to opaque white so that later drawing is not tinted by the
            // colours used here.
            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            if (blendEnabled) {
                GL11.glEnable(3042);
            }
        } catch (RenderException e) {
            throw toRuntime(e);
        }
    }

    private static RenderException toRuntime(RenderException cause) {
        // Returns its argument unchanged, and the callers throw the result.
        return cause;
    }

    /**
     * Decoded name strings, indexed like resolved.
     */
    private static final String[] nameTable;
    /**
     * Each entry is either a String, meaning not yet resolved, or the Class, Field or Method it
     * has been resolved to.
     */
    private static final Object[] resolved = new Object[5];

    static {
        // Both tables must be filled before anything calls decodeSlot.
        nameTable = new String[5];
        initTables();
        // initialized is still false at this point, so isUninitialized returns true and
        // setInitialized is skipped.
        if (!isUninitialized()) {
            setInitialized(true);
        }
    }

    // Decodes the name stored in a slot, using the key packed into the slot value.
    private static int decodeSlot(long slot) {
        // The slot index comes from bits 46 and up. An entry that is already decoded, or is no
        // longer a String, returns at once.
        int index = (int) (slot >>> 46);
        if (nameTable[index] != null) {
            return index;
        }
        Object cached = resolved[index];
        if (!(cached instanceof String)) return index;

        int shift;
        // The six bits starting at bit 42 pick one of 64 shift amounts, and selector 63 falls to
        // the default.
        switch ((int) (slot >>> 42 & 0x3FL)) {
            case 0: shift = 57; break;
            case 1: shift = 46; break;
            case 2: shift = 15; break;
            case 3: shift = 23; break;
            case 4: shift = 32; break;
            case 5: shift = 34; break;
            case 6: shift = 1; break;
            case 7: shift = 26; break;
            case 8: shift = 39; break;
            case 9: shift = 9; break;
            case 10: shift = 12; break;
            case 11: shift = 41; break;
            case 12: shift = 50; break;
            case 13: shift = 19; break;
            case 14: shift = 61; break;
            case 15: shift = 63; break;
            case 16: shift = 30; break;
            case 17: shift = 33; break;
            case 18: shift = 21; break;
            case 19: shift = 44; break;
            case 20: shift = 49; break;
            case 21: shift = 37; break;
            case 22: shift = 14; break;
            case 23: shift = 2; break;
            case 24: shift = 3; break;
            case 25: shift = 18; break;
            case 26: shift = 45; break;
            case 27: shift = 29; break;
            case 28: shift = 38; break;
            case 29: shift = 31; break;
            case 30: shift = 51; break;
            case 31: shift = 17; break;
            case 32: shift = 6; break;
            case 33: shift = 24; break;
            case 34: shift = 28; break;
            case 35: shift = 10; break;
            case 36: shift = 55; break;
            case 37: shift = 58; break;
            case 38: shift = 4; break;
            case 39: shift = 40; break;
            case 40: shift = 43; break;
            case 41: shift = 13; break;
            case 42: shift = 8; break;
            case 43: shift = 27; break;
            case 44: shift = 0; break;
            case 45: shift = 35; break;
            case 46: shift = 60; break;
            case 47: shift = 53; break;
            case 48: shift = 20; break;
            case 49: shift = 36; break;
            case 50: shift = 25; break;
            case 51: shift = 52; break;
            case 52: shift = 56; break;
            case 53: shift = 11; break;
            case 54: shift = 62; break;
            case 55: shift = 42; break;
            case 56: shift = 5; break;
            case 57: shift = 22; break;
            case 58: shift = 47; break;
            case 59: shift = 7; break;
            case 60: shift = 54; break;
            case 61: shift = 59; break;
            case 62: shift = 48; break;
            default: shift = 16; break;
        }

        char[] chars = ((String) cached).toCharArray();

        // Six 7-bit groups from the low 42 bits, the first from bits 35–41 and the last from bits
        // 0–6. Each is lowered by shift modulo 128, so a group of 10 with shift 15 gives 123.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int packed = (int) (slot >>> 7 * (5 - i) & 0x7FL);
            int key = packed - shift;
            if (key < 0) key += 128;
            keys[i] = key;
        }

        // XORs each char with the keys in turn, cycling through them. The first zero key stops the
        // loop and leaves the remaining chars unchanged.
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key != 0) chars[i] ^= key;
            else break;
        }

        // Caching the decoded name makes later calls for this slot return early.
        nameTable[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        // Slot 1 is resolved up front to the primitive int class with its name set, so it never
        // goes through decoding. The other slots hold Strings, which marks them as not yet
        // resolved.
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        nameTable[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * On first use the class is loaded by name and replaces the String entry. Any exception
     * becomes a RuntimeException that carries only its text.
     */
    private static Class resolveClass(long slot) {
        int index = decodeSlot(slot);
        Object cached = resolved[index];

        try {
            if (cached instanceof String) {
                Class cls = Class.forName(nameTable[index]);
                resolved[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    private static Field resolveField(long slot) {
        int index = decodeSlot(slot);
        Object cached = resolved[index];

        if (cached instanceof String) {
            String cfn = nameTable[index];
            // Entry layout: a base-36 class slot, char 8, the field name, char 8, a base-36 type
            // slot. Both slots are resolved recursively through resolveClass.
            int at = cfn.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(cfn.substring(0, at), 36));
            int nameStart = at + 1;
            int nameEnd = cfn.indexOf(8, nameStart);
            String fieldName = cfn.substring(nameStart, nameEnd);
            int typeStart = nameEnd + 1;
            Class fieldType = resolveClass(Long.parseLong(cfn.substring(typeStart), 36));
            Class currentCls = declaringClass;

            // Each step checks the fields declared on the current class, then its interfaces
            // depth-first, then moves to the superclass. The first match is cached.
            do {
                Field result = findDeclaredField(currentCls, fieldName, fieldType);

                if (result != null) {
                    resolved[index] = result;
                    return result;
                }

                Class[] interfaces = currentCls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findFieldInSupers(interfaces[i], fieldName, fieldType);

                        if (result != null) {
                            resolved[index] = result;
                            return result;
                        }
                    }
                }

                // Reaching Object without a match throws with the declaring class, type and name.
                if (currentCls.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException").append(" in ").append(declaringClass.getName())
                            .append(" ").append(fieldType.getName()).append(" ").append(fieldName);
                    throw new RuntimeException(sb.toString());
                }

                currentCls = currentCls.getSuperclass();

                // A null superclass means the current type is an interface. The search then
                // continues from the class resolved from a fixed slot.
                if (currentCls == null) {
                    currentCls = resolveClass(237973836090698L);
                }
            } while (true);
        }

        return (Field) cached;
    }

    private static Method resolveMethod(long slot) {
        int index = decodeSlot(slot);
        Object cached = resolved[index];

        if (cached instanceof String) {
            String cfn = nameTable[index];
            int at = cfn.indexOf(8);
            Class declaringClass = resolveClass(Long.parseLong(cfn.substring(0, at), 36));
            int nameStart = at + 1;
            int nameEnd = cfn.indexOf(8, nameStart);
            String methodName = cfn.substring(nameStart, nameEnd);
            // Counts the char-8 separators from the one ending the name onward. The name followed
            // by two parameter types and a return type, each ending in char 8, gives 3 here and a
            // paramCount of 2.
            int separatorCount = -1;
            int scan = nameEnd;

            do {
                ++separatorCount;
            } while ((scan = cfn.indexOf(8, ++scan)) > -1);

            // The last listed type is the return type, the ones before it are the parameters.
            int paramCount = separatorCount - 1;
            Class[] parameterTypes = new Class[paramCount];

            Class returnType = null;
            int typeStart = nameEnd + 1;
            int typeEnd;
            // Every type is resolved in turn, and the last one assigned is left in returnType.
            for (int i = 0; i < separatorCount; i++) {
                typeEnd = cfn.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(cfn.substring(typeStart, typeEnd), 36));
                if (i < paramCount) parameterTypes[i] = returnType;
                typeStart = typeEnd + 1;
            }

            Class currentCls = declaringClass;

            // First pass: methods declared on the declaring class and each superclass up to
            // Object.
            do {
                Method result = findDeclaredMethod(currentCls, methodName, returnType, paramCount, parameterTypes);

                if (result != null) {
                    resolved[index] = result;
                    return result;
                }

                if (currentCls.getName().equals("java.lang.Object")) break;

                currentCls = currentCls.getSuperclass();

                // When there is no superclass, it resolves the fixed slot and ends this pass.
                if (currentCls == null) {
                    resolveClass(237973836090698L);
                    break;
                }
            } while (true);

            currentCls = declaringClass;

            // Second pass: the interfaces of each class in the chain, searched recursively.
            do {
                Class[] interfaces = currentCls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method result = findMethodInSupers(interfaces[i], methodName, returnType, paramCount, parameterTypes);

                        if (result != null) {
                            resolved[index] = result;
                            return result;
                        }
                    }
                }

                if (currentCls.getName().equals("java.lang.Object")) break;

                currentCls = currentCls.getSuperclass();

                if (currentCls == null) {
                    currentCls = resolveClass(237973836090698L);
                }
            } while (true);

            // Neither pass matched, so the message lists the class, return type, name and
            // parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(declaringClass.getName())
                    .append(" ").append(returnType.getName()).append(" ").append(methodName).append("(");

            for (int i = 0; i < paramCount; i++) {
                sb.append(parameterTypes[i].getName());
                if (i + 1 < paramCount) sb.append(", ");
            }
            sb.append(")");
            throw new RuntimeException(sb.toString());
        }

        return (Method) cached;
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String call, MethodType mt) {
        // The first target collects all call arguments into an Object[], puts lookup, site, call
        // and mt in front, and calls the handle from linkInvokeBootstrap. The first call through
        // the site therefore does the linking.
        MutableCallSite site = new MutableCallSite(mt);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkInvokeBootstrap()
                    .asCollector(Object[].class, mt.parameterCount()), 0, lookup, site, call, mt), mt));
            return site;
        } catch (Exception e) {
            // The message carries the call name and type, with the original exception as the
            // cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(call).append(" : ")
                    .append(mt.toString()).toString(), e);
        }
    }

    private static String textSite(int id, long fp) {
        // Builds the String(int, long) call site in cell 0 on first use. A LinkageError is stored
        // too, so every later call rethrows it.
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0, CallSiteLink.site(textSiteBootstrap(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLink.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type, so the int and long arguments and the String cast
            // must match textSiteType.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(id, fp);
        } catch (Throwable t) {
            // pass rethrows any throwable unchanged, including checked ones.
            throw CallSiteLink.pass(t);
        }
    }

    private static MethodHandle textSiteBootstrap() {
        // Cell 1 holds the bootstrap handle, looked up as a static method of this class with
        // bootstrapType.
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(TimedAlert.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLink.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // The standard bootstrap shape: Lookup, name and MethodType in, CallSite out.
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType textSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static MethodHandle linkInvokeBootstrap() {
        // Cell 2 holds a static method of this class with linkInvokeType's signature, used as the
        // first target of each site.
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, MethodHandles.lookup().findStatic(TimedAlert.class, "", linkInvokeType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLink.keep(2, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLink.keep(2, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType linkInvokeType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static final class CallSiteLink {
        /**
         * One cell per lazily built handle: the textSite call site, the bootstrap handle and the
         * link handle.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. When threads race, the first value
            // wins and every caller returns the stored value rather than its own.
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every get, so a failed link fails the same way each
            // time.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                // The result must be a CallSite whose target type equals the requested type in
                // args[2]. Errors pass through, and other throwables are wrapped in
                // BootstrapMethodError.
                Object out = boot.invokeWithArguments(args);
                if (!(out instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, then casts the bootstrap
                // result to the class in args[2] through an identity handle.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the more specific checks below
            // replace the general IncompatibleClassChangeError, and the cause is attached.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so a checked throwable leaves without being declared.
            throw (T) t;
        }
    }

    private static Object linkInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String call, MethodType mt, Object[] args) {
        try {
            // Callers append the slot key as the last argument.
            long fp = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = linkHandle(lookup, site, call, mt, fp);
            // Later calls run the linked handle directly.
            site.setTarget(MethodHandles.explicitCastArguments(target, mt));
            // The first call is finished here with the collected arguments, including the trailing
            // key, which the handle drops.
            return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite site, String call, MethodType mt, long fp) {
        // The first char of the call name selects the kind. K, Ù, À and ê give the instance
        // getter, instance setter, static getter and static setter. ø gives a virtual method, È a
        // static one, and anything else a special call with the owner as caller.
        char opcode = call.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle;
        try {
            if (opcode == 'K' || opcode == 'Ù' || opcode == 'À' || opcode == 'ê') {
                field = resolveField(fp);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (opcode == 'K') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (opcode == 'Ù') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (opcode == 'À') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(fp);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == 'ø') {
                    handle = lookup.findVirtual(owner, name, mt2);
                } else if (opcode == 'È') {
                    handle = lookup.findStatic(owner, name, mt2);
                } else {
                    handle = lookup.findSpecial(owner, name, mt2, owner);
                }
            }
            // Adds an ignored long as the last parameter so the handle accepts the trailing slot
            // key.
            return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the exception class and whichever field or method had been
            // resolved.
            sb.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Method findMethodInSupers(Class owner, String name, Class rtype, int params, Class[] ptypes) {
        // Checks the declared methods first, then each interface depth-first.
        Method m = findDeclaredMethod(owner, name, rtype, params, ptypes);
        if (m != null) {
            return m;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInSupers(interfaces[i], name, rtype, params, ptypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class rtype, int params, Class[] ptypes) {
        // The match needs the same name, an identical return type, the same parameter count and
        // identical parameter classes. Private methods count, but inherited ones do not.
        Method[] ms = owner.getDeclaredMethods();

        for (Method m : ms) {
            if (m.getName().equals(name) && m.getReturnType() == rtype) {
                Class[] pts = m.getParameterTypes();
                if (pts.length == params) {
                    int paramIndex = 0;

                    while (true) {
                        if (paramIndex >= params) {
                            return m;
                        }
                        if (pts[paramIndex] != ptypes[paramIndex]) {
                            break;
                        }
                        paramIndex++;
                    }
                }
            }
        }

        return null;
    }

    private static Field findFieldInSupers(Class owner, String name, Class ftype) {
        // Checks the declared fields first, then each interface depth-first.
        Field f = findDeclaredField(owner, name, ftype);
        if (f != null) {
            return f;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInSupers(interfaces[i], name, ftype);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class owner, String name, Class ftype) {
        // Needs both the name and the exact field type to match, and only fields declared on owner
        // are checked.
        Field[] fs = owner.getDeclaredFields();

        for (Field field : fs) {
            if (field.getName().equals(name) && field.getType() == ftype) {
                return field;
            }
        }

        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * False until setInitialized is called.
     */
    private static boolean initialized;

    public static void setInitialized(boolean val) {
        initialized = val;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isUninitialized() {
        // Returns the inverse of isInitialized.
        boolean current = isInitialized();
        try {
            if (!current) {
                return true;
            }
            return false;
        } catch (RenderException e) {
            throw toRuntime(e);
        }
    }
}
