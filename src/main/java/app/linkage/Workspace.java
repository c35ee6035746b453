/*
 * Workspace is a panel that stacks a bounds view of a NodeGraph above a GameScreen stage and
 * paints a shaded, outlined, glowing frame before its children. The rest of the class is a static
 * linking layer. Encoded ids pick entries in the `resolved`/`names` tables. `decodeIndex` turns an
 * entry into text, and `resolveClass`, `resolveMethod` and `resolveField` look up the member by
 * reflection and cache it in place of the text. `linkCallSite` and `invokeBootstrap` turn a
 * resolved member into a method handle installed on a MutableCallSite. CallLinkage keeps the
 * lazily built string site, bootstrap handle and invoker handle in three atomic cells.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Workspace extends ShadowPainter {
    private final NodeGraph world;
    private GameScreen stage;
    private final Bounds2 viewport;
    private final ShadowPainter layout = new ShadowPainter(100.0, 24.0);

    /**
     * The stage is built first, and `viewport` is assigned inside the child array because that is
     * its only assignment. Listeners are handed on only after the children are set.
     */
    public Workspace(NodeGraph world) {
        super(99.0, 24.0);
        this.stage = new GameScreen(new StageModel());
        this.world = world;
        this.layout.setLocked(false);
        // The title text comes from `decodeString`, which links call-site cell 0 on its first use
        // in the process.
        this.getChildManager().setTitle(decodeString(548, 350368446081497L));
        this.setLocked(false);
        // The children are the ShapeBody, which wraps the viewport, followed by the stage.
        Component2[] stack = new Component2[] {
            new ShapeBody(4.0, this.viewport = new Bounds2(this.world)),
            this.stage
        };
        this.setChildren(stack);

        // Each listener the world reports is passed to `render` on the object returned by the
        // stage's `getSize`.
        for (ToolbarPanel listener : world.getListeners()) {
            this.stage.getSize().render(listener);
        }

    }

    public TextLabel2 getSurface() {
        return this.viewport.getLabel();
    }

    public GameScreen getStage() {
        return this.stage;
    }

    @Override
    public void onClose() {
    }

    @Override
    public void drawBorder(boolean focused) {
    }

    /**
     * The layout painter's height plus the stage height, less 5. For example, a layout height of
     * 24 and a stage height of 200 give 219.
     */
    @Override
    public double getPreferredHeight() {
        return this.layout.getHeight() + this.stage.getHeight() - 5.0;
    }

    /**
     * The fill is 3 units larger on every side than the panel, so x=10 and w=100 fill from 7 with
     * width 106. The outline and glow then sit on the exact bounds. `super.paint()` comes last so
     * the children draw over the frame.
     */
    @Override
    public void paint() {
        RenderUtils.drawFilledRectFloat(this.getX() - 3.0, this.getY() - 3.0, this.getWidth() + 6.0, this.getHeight() + 6.0, Palette.z);
        RenderUtils.drawRectOutlineDefault(this.getX(), this.getY(), this.getWidth(), this.getHeight(), Palette.c);
        RenderUtils.drawRoundedRectGlow(this.getX(), this.getY(), this.getWidth(), this.getHeight(), Palette.H, 2.0F, 1.0F, 1.0F);
        super.paint();
    }

    /**
     * Each slot starts as a String still to be decoded, or as a ready Class. Resolution replaces
     * the String with the Class, Method or Field found, and a slot that is not a String counts as
     * resolved.
     */
    private static final Object[] resolved;

    /**
     * This holds the decoded text per slot, or a class name for slots that start as a Class.
     * `decodeIndex` fills it at most once per slot.
     */
    private static final String[] names;
    static {
        resolved = new Object[5];
        names = new String[5];
        initTables();
        if (getStringTable() == null) {
            setStringTable(new String[5]);
        }
    }

    private static String[] stringTable;
    /**
     * Slot 1 is preset to `int.class` with its name, so `decodeIndex` returns it at once. The
     * other slots hold Strings to be decoded.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        names[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    public static String[] getStringTable() {
        return stringTable;
    }

    public static void setStringTable(String[] stringTable) {
        Workspace.stringTable = stringTable;
    }

    // Decodes the pooled entry whose index sits in the top bits of the id, caching the result in names.
    private static int decodeIndex(long poolID) {
        // The bits from 46 up give the slot, so a value of 1 selects slot 1. Any value of 5 or
        // more is outside the arrays and fails.
        int cpIndex = (int)(poolID >>> 46);
        // Text that is already decoded, or a preset name, is reused, so each slot is decoded only
        // once.
        if (names[cpIndex] != null) {
            return cpIndex;
        } else {
            Object cachedMember = resolved[cpIndex];
            // The slot already holds a resolved member, so there is nothing to decode.
            if (!(cachedMember instanceof String)) {
                return cpIndex;
            } else {
                int key = 0;
                // Bits 42 to 47 (six bits, 0 to 63) select a key through the fixed table below.
                key = switch((int)(poolID >>> 42) & 63) {
                    case 0 -> 45;
                    case 1 -> 40;
                    case 2 -> 9;
                    case 3 -> 26;
                    case 4 -> 43;
                    case 5 -> 36;
                    case 6 -> 20;
                    case 7 -> 23;
                    case 8 -> 56;
                    case 9 -> 28;
                    case 10 -> 14;
                    case 11 -> 22;
                    case 12 -> 25;
                    case 13 -> 50;
                    case 14 -> 58;
                    case 15 -> 46;
                    case 16 -> 27;
                    case 17 -> 13;
                    case 18 -> 12;
                    case 19 -> 0;
                    case 20 -> 51;
                    case 21 -> 4;
                    case 22 -> 2;
                    case 23 -> 44;
                    case 24 -> 3;
                    case 25 -> 39;
                    case 26 -> 47;
                    case 27 -> 19;
                    case 28 -> 31;
                    case 29 -> 21;
                    case 30 -> 38;
                    case 31 -> 49;
                    case 32 -> 5;
                    case 33 -> 54;
                    case 34 -> 59;
                    case 35 -> 37;
                    case 36 -> 63;
                    case 37 -> 33;
                    case 38 -> 18;
                    case 39 -> 8;
                    case 40 -> 1;
                    case 41 -> 11;
                    case 42 -> 17;
                    case 43 -> 52;
                    case 44 -> 60;
                    case 45 -> 57;
                    case 46 -> 32;
                    case 47 -> 16;
                    case 48 -> 29;
                    case 49 -> 30;
                    case 50 -> 7;
                    case 51 -> 34;
                    case 52 -> 55;
                    case 53 -> 41;
                    case 54 -> 53;
                    case 55 -> 24;
                    case 56 -> 48;
                    case 57 -> 10;
                    case 58 -> 61;
                    case 59 -> 15;
                    case 60 -> 42;
                    case 61 -> 62;
                    case 62 -> 35;
                    default -> 6;
                };
                // The low 42 bits are split into six 7-bit groups, most significant first: i=0
                // shifts by 35 and i=5 by 0. Each group has the key subtracted modulo 128, so a
                // group of 10 with key 45 gives -35+128=93.
                int[] bytes = new int[6];

                for (int i = 0; i < bytes.length; i++) {
                    int b = (int)(poolID >>> (5 - i) * 7) & 127;
                    b -= key;
                    if (b < 0) {
                        b += 128;
                    }

                    bytes[i] = b;
                }

                char[] chars = ((String)cachedMember).toCharArray();

                // Characters are XORed with the six values in rotation, so character 7 uses
                // `bytes[1]`. A zero value stops the loop and leaves the remaining characters as
                // they are.
                for (int i = 0; i < chars.length; i++) {
                    int b = bytes[i % bytes.length];
                    if (b == 0) {
                        break;
                    }

                    chars[i] = (char)(chars[i] ^ b);
                }

                // Only `names` changes here, and `resolved` keeps its String. That String is how
                // the resolve methods know a slot still needs a reflective lookup.
                names[cpIndex] = new String(chars);
                return cpIndex;
            }
        }
    }

    /**
     * The slot is decoded first. If it still holds a String, the class is loaded by its decoded
     * name and cached in place of the String. Any loading failure becomes a RuntimeException that
     * carries only the exception's text.
     */
    private static Class resolveClass(long poolID) {
        Class cached = null;
        int cpIndex = decodeIndex(poolID);
        Object cachedMember = resolved[cpIndex];

        try {
            if (cachedMember instanceof String) {
                cached = Class.forName(names[cpIndex]);
                resolved[cpIndex] = cached;
                return cached;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cached = (Class)cachedMember;
        return cached;
    }

    /**
     * The class's own declared methods are searched first, then each interface depth-first in
     * declaration order, and the first match wins. Superclasses are not visited here.
     */
    private static Method findMethod(Class cls, String methodName, Class returnType, int numParams, Class[] params) {
        Method meth = findDeclaredMethod(cls, methodName, returnType, numParams, params);
        if (meth != null) {
            return meth;
        } else {
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    meth = findMethod(ifaces[i], methodName, returnType, numParams, params);
                    if (meth != null) {
                        return meth;
                    }
                }
            }

            return null;
        }
    }

    /**
     * A match needs the same name, the identical return type and the identical parameter types in
     * order, with no subtype matching. With numParams 0, the first method matching name and return
     * type is returned.
     */
    private static Method findDeclaredMethod(Class cls, String methodName, Class returnType, int numParams, Class[] params) {
        Method[] methods = cls.getDeclaredMethods();

        for (int index = 0; index < methods.length; index++) {
            Method method = methods[index];
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] params2 = method.getParameterTypes();
                if (params2.length == numParams) {
                    int i = 0;

                    while (true) {
                        // A mismatch breaks out to try the next method. Reaching `i == numParams`
                        // means every parameter matched.
                        if (i < numParams) {
                            if (params2[i] == params[i]) {
                                i++;
                                continue;
                            }
                            break;
                        }

                        return method;
                    }
                }
            }
        }

        return null;
    }

    // Searches the superclass chain, then the interfaces along it, for the encoded method.
    private static Method resolveMethod(long poolID) {
        int cpIndex = decodeIndex(poolID);
        Object cachedMember = resolved[cpIndex];
        if (cachedMember instanceof String) {
            // The decoded text is a base-36 class id, the method name, then base-36 type ids, each
            // part ending in char 8. For "c␈name␈t1␈t2␈" there are two types, giving one parameter
            // t1 and return type t2.
            String buf = names[cpIndex];
            int buf_index = buf.indexOf(8);
            // The class id is itself a pool id and is resolved through `resolveClass`.
            Class cls = resolveClass(Long.parseLong(buf.substring(0, buf_index), 36));
            ++buf_index;
            int next_index = buf.indexOf(8, buf_index);
            String methodName = buf.substring(buf_index, next_index);
            int typeCount = -1;
            int next_index_counter = next_index;
            // Each further separator after the name counts one type. In the example above the loop
            // counts 2 and then finds -1.
            do {
                ++typeCount;
                ++next_index_counter;
                next_index_counter = buf.indexOf(8, next_index_counter);
            } while (next_index_counter > -1);

            int param_idx = 0;
            int num_params = typeCount - 1;
            Class[] params = new Class[num_params];
            // The last encoded type is the return type.
            Class returnType = null;
            buf_index = next_index + 1;

            // Every parsed type passes through `returnType`, and only the first `num_params` are
            // also stored as parameters. After the loop `returnType` therefore holds the last
            // type.
            while (param_idx < typeCount) {
                next_index = buf.indexOf(8, buf_index);
                returnType = resolveClass(Long.parseLong(buf.substring(buf_index, next_index), 36));
                if (param_idx < num_params) {
                    params[param_idx] = returnType;
                }

                buf_index = next_index + 1;
                ++param_idx;
            }

            // The first pass checks the declared methods at each level up to `java.lang.Object`.
            // If `getSuperclass` returns null, the class for a fixed pool id is resolved and the
            // pass ends.
            Class cur = cls;
            while (true) {
                Method meth = findDeclaredMethod(cur, methodName, returnType, num_params, params);
                if (meth != null) {
                    // The found method is cached, so the next call for this id takes the else
                    // branch below.
                    resolved[cpIndex] = meth;
                    return meth;
                }

                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }

                cur = cur.getSuperclass();
                if (cur == null) {
                    resolveClass(255463282400887L);
                    break;
                }
            }

            // The second pass checks the interfaces at each level up the same chain. Here a null
            // superclass is replaced by the class of the fixed pool id and the walk continues from
            // it.
            cur = cls;
            while (true) {
                Class[] ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method meth = findMethod(ifaces[i], methodName, returnType, num_params, params);
                        if (meth != null) {
                            resolved[cpIndex] = meth;
                            return meth;
                        }
                    }
                }

                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }

                cur = cur.getSuperclass();
                if (cur == null) {
                    cur = resolveClass(255463282400887L);
                }
            }

            // When nothing is found, the message has the form "NoSuchMethodException in a.B int
            // foo(long, int)".
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int i = 0;
            while (i < num_params) {
                message.append(params[i].getName());
                if (++i < num_params) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method)cachedMember;
        }
    }

    /**
     * The decoded text is a class id, the field name and a type id, where the type id runs to the
     * end of the text with no trailing separator. At each level the declared fields come first,
     * then the interfaces, then the superclass.
     */
    private static Field resolveField(long poolID) {
        int cpIndex = decodeIndex(poolID);
        Object cachedMember = resolved[cpIndex];
        if (cachedMember instanceof String) {
            String buf = names[cpIndex];
            int buf_index = buf.indexOf(8);
            Class cls = resolveClass(Long.parseLong(buf.substring(0, buf_index), 36));
            ++buf_index;
            int next_index = buf.indexOf(8, buf_index);
            String fieldName = buf.substring(buf_index, next_index);
            ++next_index;
            Class type = resolveClass(Long.parseLong(buf.substring(next_index), 36));
            Class cur = cls;

            while (true) {
                Field f = findDeclaredField(cur, fieldName, type);
                if (f != null) {
                    resolved[cpIndex] = f;
                    return f;
                }

                Class[] ifaces = cur.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field iface = findField(ifaces[i], fieldName, type);
                        if (iface != null) {
                            resolved[cpIndex] = iface;
                            return iface;
                        }
                    }
                }

                // `java.lang.Object` is itself searched before this check throws, so a field on
                // Object can still be found.
                if (cur.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                cur = cur.getSuperclass();
                if (cur == null) {
                    cur = resolveClass(255463282400887L);
                }
            }
        } else {
            return (Field)cachedMember;
        }
    }

    /**
     * The declared fields come first, then each interface depth-first, and the first match wins.
     */
    private static Field findField(Class cls, String fieldName, Class type) {
        Field field = null;
        field = findDeclaredField(cls, fieldName, type);
        if (field != null) {
            return field;
        } else {
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    field = findField(ifaces[i], fieldName, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * A match needs the exact name and the identical declared type, with no subtype matching.
     */
    private static Field findDeclaredField(Class cls, String fieldName, Class type) {
        Field[] fields = cls.getDeclaredFields();

        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if (field.getName().equals(fieldName) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    // The first character of the site name selects getter, setter, virtual, static or special access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String bsm, MethodType type, long id) {
        // Char codes 221, 233, 253 and 119 resolve a field as a getter, setter, static getter or
        // static setter. Code 234 resolves a virtual method and 214 a static one, and any other
        // code resolves a special method with the owner class as the caller.
        char opcode = bsm.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle mh;
            if (opcode == 221 || opcode == 233 || opcode == 253 || opcode == 119) {
                field = resolveField(id);
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (opcode == 221) {
                    mh = caller.findGetter(cls, name, fieldType);
                } else if (opcode == 233) {
                    mh = caller.findSetter(cls, name, fieldType);
                } else if (opcode == 253) {
                    mh = caller.findStaticGetter(cls, name, fieldType);
                } else {
                    mh = caller.findStaticSetter(cls, name, fieldType);
                }
            } else {
                method = resolveMethod(id);
                Class ownerCls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == 234) {
                    mh = caller.findVirtual(ownerCls, methodName, methodType);
                } else if (opcode == 214) {
                    mh = caller.findStatic(ownerCls, methodName, methodType);
                } else {
                    mh = caller.findSpecial(ownerCls, methodName, methodType, ownerCls);
                }
            }

            // A long parameter that is ignored is added as the last argument, so the call site's
            // trailing id is accepted and dropped. A getter `(Owner)int` becomes
            // `(Owner,long)int`.
            mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, new Class[] {long.class});
            return mh;
        } catch (Exception e) {
            // The message has the form "exception class : member : exception text", and it names
            // no member when resolution failed before one was found.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * The trailing argument must be the Long id. The cast handle is installed on the site before
     * this call completes, so later calls go straight to the member. This first call is finished
     * by spreading every argument, id included, into the handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String bsm, MethodType type, Object[] jargs) {
        try {
            MethodHandle handle = resolveHandle(caller, site, bsm, type, ((Long)jargs[jargs.length - 1]).longValue());
            MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(target);
            return handle.asSpreader(Object[].class, jargs.length).invoke(jargs);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Creates a call site whose first invocation resolves and installs the real target.
    private static CallSite linkCallSite(MethodHandles.Lookup caller, String bsm, MethodType type) {
        // The first target is the invoker handle with caller, site, name and type bound in front
        // and the call's own arguments gathered into an Object[]. The invoker's type matches
        // `invokeBootstrap`'s signature, and the whole target is cast to the site's type.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, caller, site, bsm, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(bsm).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * A checked Throwable is rethrown unchanged through an unchecked generic cast, and the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Each cell holds either a value or the LinkageError met while producing it. Cell 0 holds the
     * string call site, cell 1 the bootstrap handle and cell 2 the invoker handle.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a cell is kept, and every caller gets that stored one. A
         * cached error is therefore rethrown on every later use rather than retried.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The bootstrap must return a CallSite whose target type equals `arguments[2]`. Errors
         * pass through as they are, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object candidate = bootstrap.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) {
                    throw new ClassCastException();
                }
                else if (!((CallSite)candidate).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                else {
                    return candidate;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters, with a Lookup first. Its result passes
         * through an identity handle for the class in `arguments[2]`, which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise an IncompatibleClassChangeError is
         * built and replaced by the matching error for illegal access, a missing method or a
         * missing field. Its cause is the original cause, or the exception itself when there is
         * none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T)th;
        }
    }

    /**
     * The site is built once, from the bootstrap handle with type `(int,long)String`, and cached
     * in cell 0. `invokeExact` needs exactly `(int,long)` arguments and the String cast, or it
     * throws WrongMethodTypeException.
     */
    private static String decodeString(int id, long key) {
        CallLinkage stringSite = CallLinkage.cells.get(0);
        if (stringSite == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String bsmIdent = "";
                MethodType siteType = stringType();
                stringSite = CallLinkage.keep(0, CallLinkage.site(bootstrap, caller, bsmIdent, siteType), null);
            } catch (LinkageError error) {
                stringSite = CallLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)stringSite.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * The handle is looked up once with the type `(Lookup,String,MethodType)CallSite`, which
     * matches `linkCallSite`, and cached in cell 1. Reflective failures are turned into a
     * LinkageError before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Workspace.class, "", bootstrapType());
                linked = CallLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * This works the same way as `bootstrapHandle`, but uses cell 2 and the invoker type that
     * matches `invokeBootstrap`.
     */
    private static MethodHandle invokerHandle() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Workspace.class, "", invokerType());
                linked = CallLinkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
}
