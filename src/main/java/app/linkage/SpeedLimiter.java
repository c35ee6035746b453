/*
 * Limits a movement vector carried by one kind of packet, scaling each axis so it stays inside the
 * entity's collision box widened by its fall distance, with the maxSpeed setting as extra
 * headroom. Most of the class is a runtime linking layer. decodeSlot turns a 64-bit key into text
 * held in a shared slot. resolveClass, resolveField and resolveMethod parse that text into
 * reflective members and cache them back into resolvedMembers. createCallSite and invokeBootstrap
 * turn those members into method handles on a MutableCallSite. CallSiteLinker keeps one-shot cells
 * so each bootstrap handle or call site is built once, and a stored LinkageError is rethrown on
 * every later access.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SpeedLimiter extends Module {
    /**
     * Per-slot cache shared by all resolvers. A slot holds a String until a resolver replaces it
     * with a Class, Field or Method. The slot index comes from the key's top bits (key >>> 46), so
     * any key must map below 5.
     */
    private static final Object[] resolvedMembers = new Object[5];
    /**
     * Decoded text per slot. A non-null entry means decodeSlot already ran for that slot, and
     * later calls return at once without decoding again.
     */
    private static final String[] decodedStrings  = new String[5];

    /**
     * Read as a double in onPacket, where it widens the expanded box, and as a float in
     * getMaxSpeed.
     */
    private final DecimalValue maxSpeed;

    public SpeedLimiter() {
        super(Strings.get(8644), -16711707, ModuleCategory.swatchA, Strings.get(8645));
        // The two labels come from siteString0 and siteString1. The first construction links
        // call-site cells 0 and 2, and later instances reuse them.
        this.maxSpeed     = DecimalValue.withStep(this, siteString0(8646, 330669480767334L), siteString1(8647, 330669480767334L), "", 0.0d, 0.35d, 1.0d, 0.01d);
        addSettings(new ConfigItem[]{this.maxSpeed});
    }

    static {
        // Slots 0, 2, 3 and 4 start as String entries, so decodeSlot and the resolvers treat them
        // as not yet resolved.
        resolvedMembers[0] = "";
        // Slot 1 is pre-resolved to int.class with its decoded name filled in. decodeSlot returns
        // early for it, and resolveClass returns int.class without calling Class.forName.
        resolvedMembers[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    public float getMaxSpeed() {
        // Returns 0 when the module is off, instead of the configured value.
        return !isEnabled() 
            ? 0.0f 
            : this.maxSpeed.getValue().floatValue();
    }

    @MethodHint
    public void onPacket(PacketEvent2 packetEvent) {
        // Only packets matching PACKET_TYPE whose holder layer equals readAccess() are changed.
        // All others pass through untouched.
        if (packetEvent.getPacket().matches(Constants.PACKET_TYPE)) {
            GlLayerHolder glLayerHolder = new GlLayerHolder(packetEvent.getPacket());
            if (glLayerHolder.getLayer().equals(GlAccessHolder.readAccess())) {
                // target is changed in place through its setters. Nothing is returned or replaced.
                Vec32 target = glLayerHolder.getTarget();
                Entity2 entity = glLayerHolder.apply(Settings.current());
                double limit = this.maxSpeed.getValue().doubleValue();
                double fallDistance = entity.getFallDistance();
                // box is the collision box grown by the fall distance. expandedBox is grown by the
                // fall distance plus limit, so its half widths are the larger denominators below.
                BoundingBox box = entity.getCollisionBox().expand(fallDistance, fallDistance, fallDistance);
                BoundingBox expandedBox = entity.getCollisionBox().expand(fallDistance + limit, fallDistance + limit, fallDistance + limit);
                double halfWidthX = (box.getMaxX() - box.getMinX()) / 2.0d;
                double expandedHalfWidthX = (expandedBox.getMaxX() - expandedBox.getMinX()) / 2.0d;
                // Only a component beyond the box half width is changed. Example: half width 0.3,
                // expanded half width 0.65, x = 0.5 gives min = 0.769 and x becomes about 0.231.
                // With x = 0.8 the ratio caps at 1 and x becomes exactly 0.3.
                if (Math.abs(target.getX()) > halfWidthX) {
                    double min = Math.min(1.0d, Math.abs(target.getX()) / expandedHalfWidthX);
                    double scaledX = min * halfWidthX;
                    // The sign of the original component is kept in both the capped and the scaled
                    // case.
                    target.setX(min == 1.0d ? target.getX() > 0.0d ? halfWidthX : -halfWidthX : target.getX() > 0.0d ? scaledX : -scaledX);
                }
                double halfWidthZ = (box.getMaxZ() - box.getMinZ()) / 2.0d;
                double expandedHalfWidthZ = (expandedBox.getMaxZ() - expandedBox.getMinZ()) / 2.0d;
                // Same scaling as X, using the Z extents of both boxes.
                if (Math.abs(target.getZ()) > halfWidthZ) {
                    double min2 = Math.min(1.0d, Math.abs(target.getZ()) / expandedHalfWidthZ);
                    double scaledZ = min2 * halfWidthZ;
                    target.setZ(min2 == 1.0d ? target.getZ() > 0.0d ? halfWidthZ : -halfWidthZ : target.getZ() > 0.0d ? scaledZ : -scaledZ);
                }
                // The vertical limits are offsets from the entity's posY, not absolute
                // coordinates, because target is compared against them directly.
                double topOffset = box.getMaxY() - entity.getPosY();
                double bottomOffset = box.getMinY() - entity.getPosY();
                double expandedTopOffset = expandedBox.getMaxY() - entity.getPosY();
                // The upward case returns early, so the downward check below never runs after the
                // Y component has been scaled upward.
                if (target.getY() > topOffset) {
                    double min3 = Math.min(1.0d, Math.abs(target.getY()) / expandedTopOffset);
                    double scaledY = topOffset * min3;
                    if (min3 == 1.0d) {
                        target.setY(topOffset);
                        return;
                    } else {
                        target.setY(scaledY);
                        return;
                    }
                }
                if (target.getY() < bottomOffset) {
                    // bottomOffset - limit is a value below bottomOffset. Example: bottomOffset
                    // -0.5, limit 0.35, y = -0.6 gives ratio 0.706 and y becomes about -0.353.
                    // With y = -1.0 the ratio is 1.18, so y is set to -0.5.
                    double ratio = target.getY() / (bottomOffset - limit);
                    if (ratio >= 1.0d) {
                        target.setY(bottomOffset);
                    } else {
                        target.setY(bottomOffset * ratio);
                    }
                }
            }
        }
    }

    /**
     * Links cell 0 on first use: builds a call site through bootstrapHandle0 with type (int, long)
     * String, then invokes its target with site and key. If two threads race, keep lets both end
     * up with the same stored cell.
     */
    private static String siteString0(int site, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0,
                                             CallSiteLinker.site(bootstrapHandle0(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 stringType()),
                                             null);
            } catch (LinkageError error) {
                // The link failure is stored so every later call rethrows the same error instead
                // of retrying the link.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long) String. CallSiteLinker.site has already
            // checked that the target type equals stringType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, key);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchecked, so checked exceptions from the target reach
            // the caller unwrapped.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same as siteString0 but with its own cell 2, so this use site gets a separate call site.
     */
    private static String siteString1(int site, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2,
                                             CallSiteLinker.site(bootstrapHandle0(),
                                                                 MethodHandles.lookup(),
                                                                 "",
                                                                 stringType()),
                                             null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(site, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a static handle of type (Lookup, String, MethodType) CallSite, the same
     * shape as createCallSite. Lookup failures are stored, and get() rethrows them on each call.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(SpeedLimiter.class, "", bootstrapType0()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is converted by failure into a matching
                // LinkageError, so the cell only ever holds an error that get() can throw
                // unchecked.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Caches in cell 3 a static handle shaped like invokeBootstrap: Lookup, MutableCallSite,
     * String, MethodType and Object[], returning Object. createCallSite binds its leading
     * arguments.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(SpeedLimiter.class, "", bootstrapType1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(3, null, CallSiteLinker.failure(error));
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    // Decodes the string stored in the slot addressed by the key's top bits, once.
    private static int decodeSlot(long key) {
        // The slot is the top 18 bits of the key. Example: a key of 2L << 46 addresses slot 2. Any
        // slot of 5 or more throws ArrayIndexOutOfBoundsException.
        int slot = (int) (key >>> 46);
        if (decodedStrings[slot] != null) {
            return slot;
        }
        Object encoded = resolvedMembers[slot];
        // An already resolved Class, Field or Method is left as is, and decodedStrings stays null
        // for that slot. The resolvers only read the decoded text while the slot still holds a
        // String.
        if (encoded instanceof String) {
            int shift;
            // The selector is the 6 bits at positions 42 to 47, so it ranges over 0 to 63 and
            // shares its top two bits with the slot. The switch maps each selector to a distinct
            // shift in 0 to 63, with selector 63 falling to default.
            switch ((int) (key >>> 42 & 0x3FL)) {
                case 0:
                    shift = 61;
                    break;
                case 1:
                    shift = 51;
                    break;
                case 2:
                    shift = 17;
                    break;
                case 3:
                    shift = 38;
                    break;
                case 4:
                    shift = 2;
                    break;
                case 5:
                    shift = 46;
                    break;
                case 6:
                    shift = 30;
                    break;
                case 7:
                    shift = 0;
                    break;
                case 8:
                    shift = 58;
                    break;
                case 9:
                    shift = 28;
                    break;
                case 10:
                    shift = 21;
                    break;
                case 11:
                    shift = 57;
                    break;
                case 12:
                    shift = 55;
                    break;
                case 13:
                    shift = 4;
                    break;
                case 14:
                    shift = 29;
                    break;
                case 15:
                    shift = 8;
                    break;
                case 16:
                    shift = 56;
                    break;
                case 17:
                    shift = 44;
                    break;
                case 18:
                    shift = 6;
                    break;
                case 19:
                    shift = 7;
                    break;
                case 20:
                    shift = 62;
                    break;
                case 21:
                    shift = 43;
                    break;
                case 22:
                    shift = 11;
                    break;
                case 23:
                    shift = 52;
                    break;
                case 24:
                    shift = 33;
                    break;
                case 25:
                    shift = 40;
                    break;
                case 26:
                    shift = 34;
                    break;
                case 27:
                    shift = 24;
                    break;
                case 28:
                    shift = 47;
                    break;
                case 29:
                    shift = 39;
                    break;
                case 30:
                    shift = 32;
                    break;
                case 31:
                    shift = 36;
                    break;
                case 32:
                    shift = 48;
                    break;
                case 33:
                    shift = 53;
                    break;
                case 34:
                    shift = 23;
                    break;
                case 35:
                    shift = 63;
                    break;
                case 36:
                    shift = 16;
                    break;
                case 37:
                    shift = 41;
                    break;
                case 38:
                    shift = 26;
                    break;
                case 39:
                    shift = 5;
                    break;
                case 40:
                    shift = 59;
                    break;
                case 41:
                    shift = 15;
                    break;
                case 42:
                    shift = 12;
                    break;
                case 43:
                    shift = 35;
                    break;
                case 44:
                    shift = 31;
                    break;
                case 45:
                    shift = 42;
                    break;
                case 46:
                    shift = 9;
                    break;
                case 47:
                    shift = 37;
                    break;
                case 48:
                    shift = 45;
                    break;
                case 49:
                    shift = 50;
                    break;
                case 50:
                    shift = 10;
                    break;
                case 51:
                    shift = 13;
                    break;
                case 52:
                    shift = 49;
                    break;
                case 53:
                    shift = 18;
                    break;
                case 54:
                    shift = 14;
                    break;
                case 55:
                    shift = 25;
                    break;
                case 56:
                    shift = 60;
                    break;
                case 57:
                    shift = 27;
                    break;
                case 58:
                    shift = 54;
                    break;
                case 59:
                    shift = 20;
                    break;
                case 60:
                    shift = 3;
                    break;
                case 61:
                    shift = 22;
                    break;
                case 62:
                    shift = 1;
                    break;
                default:
                    shift = 19;
                    break;
            }
            // The low 42 bits give six 7-bit fields, most significant first. Each has the shift
            // subtracted, and a negative result is wrapped by adding 128. Example: field 10 with
            // shift 17 gives -7, which becomes 121. One addition always suffices, since the
            // difference is never below -63.
            int[] keyParts = new int[6];
            for (int part = 0; part < keyParts.length; part++) {
                keyParts[part] = (int) (key >>> 7 * (keyParts.length - 1 - part) & 0x7FL) - shift;
                if (keyParts[part] < 0)
                    keyParts[part] = keyParts[part] + 128;
            }
            char[] chars = ((String) encoded).toCharArray();
            // Characters are XORed with the six masks in turn, so index 7 uses keyParts[1]. A zero
            // mask ends decoding there, and the remaining characters stay as they were.
            for (int index = 0; index < chars.length; index++) {
                int mask = keyParts[index % keyParts.length];
                if (mask == 0)
                    break;
                chars[index] = (char) (chars[index] ^ mask);
            }
            // Only the decoded text is stored here. The encoded String stays in resolvedMembers
            // until a resolver replaces it with the resolved member.
            decodedStrings[slot] = new String(chars);
        }
        return slot;
    }

    /**
     * Returns its argument unchanged.
     */
    private static RenderException unwrap(RenderException exception) {
        return exception;
    }

    /**
     * Immutable cell holding either a value or a LinkageError. The four shared cells are used at
     * index 0 by siteString0, 1 by bootstrapHandle0, 2 by siteString1 and 3 by bootstrapHandle1.
     */
    private static final class CallSiteLinker {
        final Object           value;
        final LinkageError     error;
        final static AtomicReferenceArray<CallSiteLinker> cells;

        CallSiteLinker(Object val, LinkageError err) { 
            this.value = val;
            this.error = err;
        }

        static CallSiteLinker keep(int index, Object val, LinkageError err) {
            // compareAndSet stores only into an empty cell, so the first writer wins. Every caller
            // gets the stored cell, even if its own val or err differed.
            cells.compareAndSet(index, null, new CallSiteLinker(val, err));
            return cells.get(index);
        }

        /**
         * A cell built with an error throws that same error on every access and never returns its
         * value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with args. The result must be a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object ...args) {
            try {
                Object callSite = method.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException(); 
                if (!((CallSite)callSite).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException(); 
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            } 
        }

        static Object constant(MethodHandle method, Object ...args) {
            try {
                // Requires at least two parameters with Lookup first, before invoking anything.
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != Lookup.class)
                    throw new BootstrapMethodError(); 
                Object cst = method.invokeWithArguments(args);
                // Converts the result to the class in args[2] by invoking an identity handle,
                // which applies invoke's conversions such as unboxing to a primitive class.
                return MethodHandles.identity((Class)args[2]).invoke(cst);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            } 
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The cause is set to
         * the original cause, or to the exception when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause(); 
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException)
                err = new IllegalAccessError(e.getMessage()); 
            if (e instanceof java.lang.NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage()); 
            if (e instanceof java.lang.NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage()); 
            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked or not, be thrown without a throws
         * clause. The RuntimeException return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
        static { cells = new AtomicReferenceArray<CallSiteLinker>(4); }
    } 

    private static MethodType bootstrapType1()  {
        return MethodType.methodType(Object.class, 
                                     new Class[] { 
                                         Lookup.class, 
                                         MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    // Spec layout: owner, name, parameter types and return type, separated by '\b'.
    private static Method resolveMethod(long key) {
        // Decodes the slot on first use. The owner and every type entry are base-36 numbers,
        // parsed into further keys and passed to resolveClass, so they address other slots.
        int slot = decodeSlot(key);
        Object caller = resolvedMembers[slot];
        if (caller instanceof String) {
            String spec = decodedStrings[slot];
            int curr = spec.indexOf('\b');
            Class<?> clsDeclared = resolveClass(Long.parseLong(spec.substring(0, curr), 36));
            int next = curr + 1;
            int nameEnd = spec.indexOf('\b', next);
            String name = spec.substring(next, nameEnd);
            // argsCount ends as the number of '\b' separators after the name. Example: for
            // "O\bm\bA\bR\b" it becomes 2, argsTypes gets length 1 holding A, and returnType is R.
            int argsCount = -1;
            curr = nameEnd;
            do {
                next = curr;
                argsCount++;
            } while ((curr = spec.indexOf('\b', ++next)) > -1);
            Class<?>[] argsTypes = new Class[argsCount - 1];
            Class<?> returnType = null;
            next = nameEnd + 1;
            // Every entry is resolved in order. The earlier entries fill argsTypes, and the last
            // one is left in returnType.
            for (int index = 0; index < argsCount; index++) {
                curr = spec.indexOf('\b', next);
                returnType = resolveClass(Long.parseLong(spec.substring(next, curr), 36));
                if (index < argsTypes.length)
                    argsTypes[index] = returnType; 
                next = curr + 1;
            } 
            // First pass walks the superclass chain and checks declared methods only. The name,
            // return type and each parameter type must match exactly.
            Class<?> currentCls = clsDeclared;
            while (true) {
                Method found = findDeclaredMethod(
                        currentCls, 
                        name, 
                        returnType, 
                        argsCount - 1, 
                        argsTypes);
                if (found != null) {
                    resolvedMembers[slot] = found;
                    return found;
                }
                if (currentCls.getName().equals("java.lang.Object"))
                    break; 

                // When the chain ends without reaching Object, as it does for an interface, this
                // resolves the class for the fixed key and stops the first pass.
                if ((currentCls = currentCls.getSuperclass()) == null) {
                    resolveClass(240402277460063L);
                    break;
                } 
            } 
            // Second pass repeats the walk but searches each class's interfaces, recursing into
            // superinterfaces.
            currentCls = clsDeclared;

            while (true) {
                Class<?>[] cloInterfaces = null;
                cloInterfaces = currentCls.getInterfaces();
                if (cloInterfaces != null)
                    for (int i = 0; i < cloInterfaces.length; i++) {
                        Method it = null;
                        if ((it = findMethodInInterfaces(
                                cloInterfaces[i], 
                                name, 
                                returnType, 
                                argsCount - 1, 
                                argsTypes)) != null) {
                            resolvedMembers[slot] = it;
                            return it;
                        } 
                    }  
                if (currentCls.getName().equals("java.lang.Object"))
                    break; 

                if ((currentCls = currentCls.getSuperclass()) == null) {
                    // Here the walk continues from the class for the fixed key instead of
                    // stopping. It ends only when a class named java.lang.Object is reached.
                    currentCls = resolveClass(240402277460063L);
                } 
            } 
            // No match in either pass: the message lists the owner, return type, name and
            // parameter type names.
            StringBuffer buf = new StringBuffer();
            curr = argsCount - 1;
            buf.append("NoSuchMethodException in ").append(clsDeclared.getName()).append(' ').append(returnType
                .getName()).append(' ').append(name).append('(');
            for (next = 0; next < curr; ) {
                buf.append(argsTypes[next].getName());
                if (++next < curr)
                    buf.append(", "); 
            } 
            buf.append(')');
            throw new RuntimeException(buf.toString());
        } 
        // Later calls return the cached Method without decoding or searching again.
        return (Method)caller;
    }

    private static CallSite createCallSite(Lookup caller, String methodName, MethodType methodType) {
        // The new site first targets bootstrapHandle1 with caller, site, name and type bound. The
        // call's own arguments are collected into Object[], so the first invocation runs
        // invokeBootstrap, which relinks the site. explicitCastArguments boxes primitives such as
        // int and long to fit that shape.
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(
                MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                        bootstrapHandle1()
                            .asCollector(
                                Object[].class,
                                methodType.parameterCount()
                            ),
                        0,
                        caller,
                        callSite,
                        methodName,
                        methodType
                    ),
                    methodType
                )
            );
            return callSite;
        } catch (Exception e) {
            // Wraps any setup failure with the call-site name and type, keeping the original
            // exception as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(methodName).append(" : ")
                .append(methodType.toString()).toString(), e);
        }
    }

    private static Class<?> resolveClass(long key) {
        Class<?> found = null;
        int slot = decodeSlot(key);
        Object caller = resolvedMembers[slot];
        try {
            if (caller instanceof String) {
                // The first lookup uses Class.forName on the decoded name, then caches the Class
                // so later calls skip loading.
                found = Class.forName(decodedStrings[slot]);
                resolvedMembers[slot] = found;
                return found;
            }
        } catch (Exception ex) {
            // Only the exception's text is kept. The original exception is not attached as a
            // cause.
            throw new RuntimeException(ex.toString());
        } 
        // The slot already holds a Class, for example int.class in slot 1.
        found = (Class<?>)caller;
        return found;
    }

    // Spec layout: owner, name and field type, separated by '\b'.
    private static Field resolveField(long key) {
        // Unlike method specs, the type entry is everything after the second '\b', with no
        // terminator. For each class in turn, declared fields are checked first, then its
        // interfaces recursively, then the superclass. The field type must match exactly.
        int slot = decodeSlot(key);
        Object caller = resolvedMembers[slot];
        if (caller instanceof String) {
            String spec = decodedStrings[slot];
            int curr = spec.indexOf('\b');
            Class<?> clsDeclared = resolveClass(Long.parseLong(spec.substring(0, curr), 36));
            int next = curr + 1;
            curr = spec.indexOf('\b', next);
            String name = spec.substring(next, curr);
            next = curr + 1;
            Class<?> clsType = resolveClass(Long.parseLong(spec.substring(next), 36));
            Field found = null;
            Class<?> currentCls = clsDeclared;
            while (true) {
                if ((found = findDeclaredField(currentCls, name, clsType)) != null) {
                    resolvedMembers[slot] = found;
                    return found;
                } 

                Class<?>[] cloInterfaces = null;
                cloInterfaces = currentCls.getInterfaces();
                if (cloInterfaces != null)
                    for (int i = 0; i < cloInterfaces.length; i++) {
                        Field it = null;
                        if ((it = findFieldInInterfaces(cloInterfaces[i], name, clsType)) != null) {
                            resolvedMembers[slot] = it;
                            return it;
                        } 
                    }  
                if (currentCls.getName().equals("java.lang.Object"))
                    break; 

                if ((currentCls = currentCls.getSuperclass()) == null) {
                    // When the superclass is null, the walk moves to the class for the fixed key
                    // and stops only at a class named java.lang.Object.
                    currentCls = resolveClass(240402277460063L);
                } 
            } 

            // No match: the message lists the owner, field type and name.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(clsDeclared.getName()).append(' ').append(clsType
                .getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        } 
        return (Field)caller;
    }

    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes)
    {
        // Linear scan over declared methods, comparing classes by identity, so a subtype never
        // matches. The first match wins, and null means nothing matched.
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) &&
                method.getReturnType() == returnType) {
                Class<?>[] methodParamTypes = method.getParameterTypes();
                if (methodParamTypes.length == parameterCount) {
                    boolean match = true;
                    for (int i = 0; i < parameterCount; i++) {
                        if (methodParamTypes[i] != parameterTypes[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks the interface's own declared methods first, then its superinterfaces depth first. The
     * first hit is returned.
     */
    private static Method 
        findMethodInInterfaces(
            Class<?> currentCls, 
            String name, 
            Class<?> returnType, 
            int parameterCount, 
            Class<?>[] parameterTypes) 
    {
        Class<?>[] cloInterfaces = null;
        Method found = findDeclaredMethod(currentCls, name, returnType, parameterCount, parameterTypes);
        if (found != null) {
            return found;
        }
        else {
            cloInterfaces = currentCls.getInterfaces();
            if (cloInterfaces != null) {
                for (int i = 0; i < cloInterfaces.length; i++) {
                    Method it = findMethodInInterfaces(cloInterfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (it != null) {
                        return it;
                    } 
                }
            }
            return null;
        }
    }

    /**
     * Field counterpart of findMethodInInterfaces: own declared fields first, then superinterfaces
     * depth first.
     */
    private static Field findFieldInInterfaces(Class<?> currentCls,
                                               String name,
                                               Class<?> clsType)
    {
        Class<?>[] cloInterfaces = null;
        Field found = findDeclaredField(currentCls, name, clsType);

        if (found != null) {
            return found;
        } else {
            cloInterfaces = currentCls.getInterfaces();
            if (cloInterfaces != null) {
                for (int i = 0; i < cloInterfaces.length; i++) {
                    Field it = findFieldInInterfaces(
                        cloInterfaces[i],
                        name,
                        clsType);

                    if (it != null) {
                        return it;
                    }
                }
            }
            return null;
        }
    }

    private static Field findDeclaredField(Class<?> clazz,
                                           String name,
                                           Class<?> clsType)
    {
        // Matches on name and exact field type identity. Returns null if nothing matches.
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) &&
                field.getType() == clsType)
            {
                return field;
            }
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // Same unchecked-rethrow trick as CallSiteLinker.pass, used by invokeBootstrap.
        throw (T)e;
    }

    // The first character of the call-site name selects the kind of handle to look up.
    private static MethodHandle resolveHandle(Lookup caller, MutableCallSite callSite, String name, MethodType methodType, long key) {
        // An empty name throws StringIndexOutOfBoundsException here, before the try, so it is not
        // reworded by the catch below.
        char ch = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle fieldHandle = null;
            MethodHandle methodHandle = null;
            Class<?> declClass = null;
            String memberName = null;
            Class<?> memberClass = null;
            // These four characters select field access: getter, setter, static getter or static
            // setter, in that order. Any other character resolves a method.
            if (ch == '\u00d9' || ch == '\u00c6' || ch == '\u00fb' || ch == 'S') {
                field = resolveField(key);
                declClass = field.getDeclaringClass();
                memberName = field.getName();
                memberClass = field.getType();
                if (ch == '\u00d9') {
                    fieldHandle = caller.findGetter(declClass, memberName, memberClass);
                } else if (ch == '\u00c6') {
                    fieldHandle = caller.findSetter(declClass, memberName, memberClass);
                } else if (ch == '\u00fb') {
                    fieldHandle = caller.findStaticGetter(declClass, memberName, memberClass);
                } else {
                    fieldHandle = caller.findStaticSetter(declClass, memberName, memberClass);
                } 
            } else {
                method = resolveMethod(key);
                declClass = method.getDeclaringClass();
                memberName = method.getName();
                MethodType methType = MethodType.methodType(
                    method.getReturnType(),
                    method.getParameterTypes());
                if (ch == '\u00e4') {
                    methodHandle = caller.findVirtual(declClass, memberName, methType);
                } else if (ch == '\u00df') {
                    methodHandle = caller.findStatic(declClass, memberName, methType);
                } else {
                    methodHandle = caller.findSpecial(declClass, memberName, methType, declClass);
                } 
            } 
            // The call-site type ends with the long key, which the member does not take.
            // dropArguments adds an ignored long at that last position so the handle matches the
            // site's arity.
            return MethodHandles.dropArguments(
                (ch == '\u00d9' || ch == '\u00c6' || ch == '\u00fb' || ch == 'S') ? fieldHandle : methodHandle,
                methodType.parameterCount() - 1,
                new Class[] { long.class });
        } catch (Exception e) {
            // The message names the exception class and the resolved member, or " null " if
            // resolution itself failed. The original exception is not chained.
            StringBuilder buf = new StringBuilder();
            buf.append(e.getClass().getName()).append(" : ").append(
                (field != null) ? field
                    .toString() : (
                (method != null) ? method.toString() : " null ")
                ).append(" : ")
                .append(e.toString());

            throw new RuntimeException(buf.toString()); 
        } 
    }

    private static Object invokeBootstrap(Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] args) {
        try {
            // Runs on the first call through a site. The key arrives boxed as the last argument.
            MethodHandle handle = resolveHandle(lookup, callSite, name,
                methodType, 
                ((Long)args[args.length - 1]).longValue());

            // After relinking, later calls on this site go straight to the resolved member and
            // never re-enter the bootstrap.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));

            // The first call is served here by spreading the collected arguments back onto the new
            // handle.
            return handle
                .asSpreader(Object[].class, args.length)
                .invoke(args);
        } catch (Throwable e) {
            // Any failure, checked or not, propagates to the original caller unwrapped.
            throw rethrow(e);
        } 
    }
}
