/*
 * Binds fields and methods of other classes at run time and exposes them through typed wrapper
 * methods. The constructor uses Config3.getCachedValue() and a few flags to choose which member
 * each FieldAccessor or ReflectiveInvoker3 field links to. Each member is named by a stringSiteN
 * call whose call site is built once and cached in CallLinkage.cells. Separately, the static
 * tables linkCells and linkNames hold encoded entries: decodeIndex turns an entry into text, and
 * resolveClass, resolveField and resolveMethod parse that text, search the class hierarchy and
 * cache the resulting Class, Field or Method back in the same cell. resolveHandle turns a resolved
 * member into a MethodHandle, and bootstrap with bootstrapTarget installs it into a
 * MutableCallSite on the first call, so later calls run the handle directly.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ReflectiveBinder2 extends BaseLink {
    /**
     * Assigned only when Config3.getCachedValue() is not 13, with a return type that differs
     * between the at-least-35 branch and the lower branch. It stays null for value 13, so
     * invokeObject2c must not be used then.
     */
    public ReflectiveInvoker3 pairInvoker;
    /**
     * Assigned only in the at-least-35 branch of the last constructor block, linked with a single
     * long parameter. setLongB depends on it.
     */
    private ReflectiveInvoker3 objectSetter;
    /**
     * Always assigned. Its arity depends on the branch: five parameters (two paramType, three
     * boolean) for value 13 or below 35, and one fallbackType parameter at 35 and above.
     * invokeWithFlags matches the first shape and invokeFlagObject the second.
     */
    public final ReflectiveInvoker3 flagInvoker;
    /**
     * Static flag read through isReady and written through setReady. It is shared by every
     * instance.
     */
    private static boolean ready;
    /**
     * Instance initializers like this run after the super call and before the constructor body, so
     * this link exists before any branch on Config3 is taken.
     */
    private final FieldAccessor listGetter = fieldLinkTyped(stringSite0(4328, 284486262212824L), true, List.class);
    /**
     * Linked in the constructor as a float field. readFloatH reads it and setFloatA writes it.
     */
    private final FieldAccessor floatAccessor;
    /**
     * Linked with two int parameters when the value is 13 and with one objectType parameter
     * otherwise. objectInvoke2 fits the first form and invokeObjectPair the second.
     */
    private final ReflectiveInvoker3 indexedInvoker;
    /**
     * Linked with parameters (int, targetClass) at 35 and above and with (targetClass) below. No
     * method of this class calls it.
     */
    public ReflectiveInvoker3 indexedSetter;
    /**
     * Set only at 35 and above, with no parameters and an Iterable result. It is read by
     * iterableOf.
     */
    private ReflectiveInvoker3 iterableGetter;
    /**
     * Boolean field link made in the initializer, so it is available in every configuration. It is
     * read by isFlagged.
     */
    private final FieldAccessor booleanGetter = fieldLinkTyped(stringSite1(4329, 284486262212824L), true, Boolean.TYPE);
    /**
     * Six-int void link assigned in both branches of the last constructor block. It is called
     * through voidInvoke6.
     */
    private ReflectiveInvoker3 bulkSetter;
    /**
     * Three-int link returning int, assigned only for value 13. It is used by intInvoke3.
     */
    private ReflectiveInvoker3 intInvoker;
    /**
     * Takes three ints for value 13 and one objectType argument otherwise. checkFour picks the
     * matching call form by the same test.
     */
    private final ReflectiveInvoker3 booleanInvoker;
    /**
     * Float field link read by readFloatF and written by setFloatC.
     */
    private final FieldAccessor floatGetter;
    /**
     * Void link taking one targetClass argument. It is assigned in both branches of the last
     * constructor block.
     */
    private final ReflectiveInvoker3 objectSetter2;
    /**
     * No-argument link assigned only when the value is below 35. getObject relies on it.
     */
    private ReflectiveInvoker3 objectInvoker;
    private final ReflectiveInvoker3 objectIndexInvoker;
    /**
     * Always linked with one int parameter, returning targetClass. objectInvokeInt uses it.
     */
    public ReflectiveInvoker3 objectIntInvoker;
    /**
     * Float field link read by readFloatG and written by setFloatB.
     */
    private final FieldAccessor floatAccessorB;
    /**
     * Decoded text for each table index, filled lazily by decodeIndex. A non-null slot means that
     * index is already decoded.
     */
    private static final String[] linkNames = new String[5];
    /**
     * Assigned only at 35 and above when the value is not 13. invokeObject2 uses it.
     */
    private ReflectiveInvoker3 pairInvoker2;
    /**
     * Field link assigned only below 35. It is read by getObjectD.
     */
    private FieldAccessor listGetter2;
    /**
     * Float field link read by readFloatA and written by setFloatD.
     */
    private final FieldAccessor floatAccessor2;
    /**
     * Takes three parameters ending in a Predicate at 35 and above, and two parameters below that.
     * listInvoke4 and listInvoke3 match these two shapes.
     */
    public final ReflectiveInvoker3 listInvoker;
    /**
     * Below-35 List field link read by listGetterB.
     */
    private FieldAccessor listGetter3;
    /**
     * Three-int link assigned only for value 13. invokeObject4 depends on it.
     */
    private ReflectiveInvoker3 booleanInvoker2;
    /**
     * Assigned only when the value is below 23. With value 15 its second link argument is true,
     * otherwise FeatureFlags.fastPath.
     */
    private ReflectiveInvoker3 listBooleanInvoker;
    /**
     * Single-long void link assigned in both branches of the last block, and called by setLong.
     */
    private final ReflectiveInvoker3 longSetter;
    /**
     * No-argument link returning elementType. It is assigned in both branches and used by
     * getObjectJ.
     */
    private final ReflectiveInvoker3 objectGetter;
    /**
     * Takes six ints for value 13 and two objectType arguments when the value is neither 13 nor at
     * least 35. It is not assigned for other values. checkSix and checkThree use the two shapes.
     */
    private ReflectiveInvoker3 booleanInvoker3;
    /**
     * Per-index table cell. While an entry is unresolved it holds a String. resolveClass,
     * resolveField and resolveMethod replace it with the resolved Class, Field or Method, and the
     * cell's runtime type is how later calls know the work is done.
     */
    private static final Object[] linkCells = new Object[5];
    /**
     * Below-35 List field link read by listGetterE.
     */
    private FieldAccessor listGetter4;
    /**
     * Returns a Stream at 35 and above and a List below. It always takes targetClass and
     * valueType, so invokeObject3 returns Object to cover both.
     */
    private final ReflectiveInvoker3 listInvoker2;
    /**
     * Assigned whenever the value is not 13, with one objectType parameter. checkPair calls it.
     */
    private ReflectiveInvoker3 booleanInvoker4;

    static {
        // The tables must be filled before any decode or resolve call reads linkCells, so
        // initTables runs first in class initialization.
        ReflectiveBinder2.initTables();
        if (!ReflectiveBinder2.checkReady()) {
            ReflectiveBinder2.setReady(true);
        }
    }

    /**
     * Reads the same field link that setFloatD writes.
     */
    public float readFloatA(Object object) {
        return floatAccessor2.getFloat(object);
    }

    /**
     * Static bridge that gives package code a way to call the private checkFour on a given binder.
     */
    static boolean forwardCheckFour(ReflectiveBinder2 binder, Object target, int x1, int x2, int x3) {
        return binder.checkFour(target, x1, x2, x3);
    }

    /**
     * Uses the two-argument form of listInvoker, which is the shape linked below 35. The cast
     * accepts null but throws ClassCastException for a non-List result.
     */
    public List listInvoke3(Object target, Object param1, Object param2) {
        return(List) this.listInvoker.invokeObjectResult(target, param1, param2);
    }

    /**
     * Static bridge to the private invokeObjectInt2.
     */
    static Object forwardObjectInt2(ReflectiveBinder2 binder, Object target, int param1, int param2) {
        return binder.invokeObjectInt2(target, param1, param2);
    }

    /**
     * The signature (Lookup, String, MethodType) returning CallSite matches bootstrapType0. The
     * site starts with a generic target that forwards every call to the handle from
     * bootstrapHandle1, and the call type itself does not change.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector packs all call arguments into one Object[]. For example, a (Object,
            // long) call type collects two arguments, so the trailing long key becomes element 1.
            MethodHandle methodHandle = bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount());
            // Prepends the lookup, the site itself, the name and the call type, so the collector's
            // target receives everything needed to resolve and relink.
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, name, methodType);
            // explicitCastArguments adapts the generic Object-based handle to the exact call type,
            // which setTarget requires.
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            mutableCallSite.setTarget(methodHandle);
            return mutableCallSite;
        } catch (final Exception ex) {
            // The message keeps the name and type so a failed link can be traced to its call site.
            // The original exception is kept as the cause.
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), ex);
        }
    }

    /**
     * longSetter takes one long argument in both constructor branches. Only the linked provider
     * differs.
     */
    public void setLong(Object target, long value) {
        this.longSetter.invokeAndDiscard(target, value);
    }

    /**
     * Returns the class for a packed key. The first call decodes the entry name and loads it with
     * Class.forName, and later calls return the cached Class from the cell.
     */
    private static Class resolveClass(final long packed) {
        final int idx = decodeIndex(packed);
        // Index 1 starts out holding Integer.TYPE instead of a String, so it skips loading and is
        // returned by the cast below.
        final Object linkCell = linkCells[idx];
        Class<?> linkCell2 = null;
        try {
            if (linkCell instanceof String) {
                // The text comes from linkNames, which decodeIndex filled above. The cell itself
                // still holds the undecoded String at this point.
                linkCell2 = Class.forName(linkNames[idx]);
                // Caching the Class in the cell makes the instanceof test fail on later calls, so
                // each entry is loaded at most once per cell value.
                linkCells[idx] = linkCell2;
                return linkCell2;
            }
        }
        catch (final Exception e) {
            // Only the exception's toString text is carried into the RuntimeException message.
            throw new RuntimeException(e.toString());
        }
        linkCell2 = (Class<?>)linkCell;
        return linkCell2;
    }


    public static boolean isReady() {
        return ready;
    }

    /**
     * iterableGetter is null below 35, so this call needs the at-least-35 configuration.
     */
    public Iterable iterableOf(Object target) {
        return (Iterable)this.iterableGetter.invokeObjectResult(target);
    }

    /**
     * Three-argument form of listInvoker, which matches the Predicate-taking link made at 35 and
     * above.
     */
    public List listInvoke4(Object target, Object param1, Object param2, Object param3) {
        return (List)this.listInvoker.invokeObjectResult(target, param1, param2, param3);
    }

    /**
     * Two-int form of indexedInvoker, which is the shape linked for value 13.
     */
    public Object objectInvoke2(Object target, int param1, int param2) {
        return this.indexedInvoker.invokeObjectResult(target, param1, param2);
    }

    /**
     * Runs the six-int void link and drops any result.
     */
    private void voidInvoke6(Object target, int x1, int x2, int x3, int x4, int x5, int x6) {
        this.bulkSetter.invokeAndDiscard(target, x1, x2, x3, x4, x5, x6);
    }

    /**
     * Static bridge to the private checkThree.
     */
    static boolean forwardCheckThree(ReflectiveBinder2 binder, Object target, Object param1, Object param2) {
        return binder.checkThree(target, param1, param2);
    }

    /**
     * objectInvoker is only linked below 35, so at 35 and above this method has no link to call.
     */
    public Object getObject(Object target) {
        return this.objectInvoker.invokeObjectResult(target);
    }

    /**
     * Searches only methods declared directly on cls. A match needs the same name, the identical
     * return class and exactly the given parameter classes in order, with no subtype or boxing
     * leeway. The first match in getDeclaredMethods order wins, and the method returns null when
     * there is none.
     */
    private static Method findMethodDeclared(Class cls, String name, Class rtype, int pcount, Class[] pl) {
        Method[] marr = cls.getDeclaredMethods();
        outer:
        for (int i = 0; i < marr.length; i++) {
            Method m = marr[i];
            if (m.getName().equals(name) && m.getReturnType() == rtype) {
                Class[] pl2 = m.getParameterTypes();
                // The count is compared first, so the element loop below reads at most pcount
                // entries of both arrays. pl must hold at least pcount classes.
                if (pl2.length != pcount) continue;
                for (int j = 0; j < pcount; j++) {
                    // Any mismatched parameter skips straight to the next candidate method.
                    if (pl2[j] != pl[j]) continue outer;
                }
                return m;
            }
        }
        return null;
    }

    /**
     * listGetter is linked in an initializer, so this works in every configuration.
     */
    public List listGetterOf(Object target) {
        return (List)this.listGetter.getObject(target);
    }

    /**
     * Writes through floatGetter, the same link readFloatF reads.
     */
    public void setFloatC(Object target, float param) {
        this.floatGetter.setFloat(target, param);
    }

    /**
     * listGetter2 is only set below 35. Outside code reaches this private reader through
     * forwardObjectD.
     */
    private Object getObjectD(Object target) {
        return this.listGetter2.getObject(target);
    }

    public void setFloatD(Object target, float param) {
        this.floatAccessor2.setFloat(target, param);
    }

    /**
     * One-argument form of flagInvoker, which matches the at-least-35 link that takes a single
     * fallbackType.
     */
    public Object invokeFlagObject(Object target, Object param) {
        return this.flagInvoker.invokeObjectResult(target, param);
    }

    /**
     * Static bridge to the private checkSix.
     */
    static boolean forwardCheckSix(ReflectiveBinder2 binder, Object target, int x1, int x2, int x3, int x4, int x5, int x6) {
        return binder.checkSix(target, x1, x2, x3, x4, x5, x6);
    }

    public void setFloatA(Object target, float param) {
        this.floatAccessor.setFloat(target, param);
    }

    /**
     * Receives the call site's collected arguments and links the site on the first call. The last
     * array element must be a Long key, which resolveHandle turns into a member handle. The site
     * is then retargeted, so later calls go straight to the member, and this first call is
     * answered by spreading the same array into the new handle.
     */
    private static Object bootstrapTarget(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        Object object;
        try {
            final MethodHandle methodHandle = resolveHandle(lookup, mutableCallSite, string, methodType, ((Long)objectArray[objectArray.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // asSpreader uses the full array length, which includes the key. That fits because
            // resolveHandle appended a dropped long parameter that absorbs it.
            object = methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        }
        catch (Throwable throwable) {
            // rethrow passes the original Throwable on unchanged, even a checked one, without
            // wrapping.
            throw rethrow(throwable);
        }
        return object;
    }

    /**
     * Reads the boolean field link set up in the initializer. Outside code calls it through
     * forwardFlagged.
     */
    private boolean isFlagged(Object object) {
        return this.booleanGetter.getBoolean(object);
    }

    /**
     * One-argument form of indexedInvoker, which matches the objectType link used when the value
     * is not 13.
     */
    public Object invokeObjectPair(Object target, Object param) {
        return this.indexedInvoker.invokeObjectResult(target, param);
    }

    // Entry format: owner key, field name and type key, separated by '\b'; keys are base 36.
    private static Field resolveField(final long packed) {
        // The owner and type keys in the entry are packed keys too, so resolving a field also
        // decodes and caches those class entries.
        final int idx = decodeIndex(packed);
        final Object linkCell = linkCells[idx];

        if (linkCell instanceof String) {
            final String linkName = linkNames[idx];
            // indexOf(8) finds the backspace separator. Without it ix1 is -1 and substring throws,
            // so each entry must contain both separators.
            final int ix1 = linkName.indexOf(8);

            // Example with letters only: for the text A\bname\bB, A is read as a base-36 long and
            // resolved as the owner class, name is the field name, and B gives the field type.
            final Class owner = resolveClass(Long.parseLong(linkName.substring(0, ix1), 36));

            final int ix2 = linkName.indexOf(8, ix1 + 1);

            final String name = linkName.substring(ix1 + 1, ix2);

            final Class type = resolveClass(Long.parseLong(linkName.substring(ix2 + 1), 36));

            // The search climbs from owner. At each class it checks declared fields first, then
            // each interface and that interface's own superinterfaces, and only then the
            // superclass.
            Class loopClass = owner;
            Class[] ifaces;

            for (;;) {
                final Field linkCell2 = findFieldDeclared(loopClass, name, type);
                if (linkCell2 != null) {
                    // Storing the Field replaces the String, so later calls return it without
                    // searching again.
                    linkCells[idx] = linkCell2;
                    return linkCell2;
                }

                if ((ifaces = loopClass.getInterfaces()) != null) {
                    for (int x = 0; x < ifaces.length; ++x) {
                        final Field linkCell3 = findFieldInherited(ifaces[x], name, type);
                        if (linkCell3 != null) {
                            linkCells[idx] = linkCell3;
                            return linkCell3;
                        }
                    }
                }

                // The test is by class name, so the loop stops after the class named
                // java.lang.Object has been searched.
                if (loopClass.getName().equals("java.lang.Object")) {
                    break;
                }

                loopClass = loopClass.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types. The search then
                // continues from the class resolved from a fixed key, not from null.
                if (loopClass == null) {
                    loopClass = resolveClass(240690055661191L);
                }
            }

            final StringBuffer sb = new StringBuffer();
            // The message names the owner, the type and the field name, so a missing member can be
            // identified from the stack trace alone.
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }

        // A resolved cell is returned as is. This cast assumes the index holds a field entry, not
        // a class or method.
        return (Field)linkCell;
    }

    /**
     * Static bridge to the private isFlagged.
     */
    static boolean forwardFlagged(ReflectiveBinder2 binder, Object target) {
        return binder.isFlagged(target);
    }

    /**
     * Private caller of objectIntInvoker, reached from outside through forwardObjectInt.
     */
    private Object objectInvokeInt(Object target, int param) {
        return this.objectIntInvoker.invokeObjectResult(target, param);
    }

    /**
     * Five-argument form of flagInvoker. It matches the link made for value 13 and for values
     * below 35.
     */
    public Object invokeWithFlags(Object target, Object param1, Object param2, boolean param3, boolean param4, boolean param5) {
        return this.flagInvoker.invokeObjectResult(target, param1, param2, param3, param4, param5);
    }

    /**
     * listGetter3 is only assigned below 35.
     */
    public List listGetterB(Object target) {
        return (List)this.listGetter3.getObject(target);
    }

    /**
     * Six-int form of booleanInvoker3, which matches the link made for value 13.
     */
    private boolean checkSix(Object target, int x1, int x2, int x3, int x4, int x5, int x6) {
        return this.booleanInvoker3.invokeBoolean(target, x1, x2, x3, x4, x5, x6);
    }

    /**
     * listGetter4 is only assigned below 35.
     */
    public List listGetterE(Object target) {
        return (List)this.listGetter4.getObject(target);
    }

    /**
     * Static bridge to the private getObjectD.
     */
    static Object forwardObjectD(ReflectiveBinder2 binder, Object target) {
        return binder.getObjectD(target);
    }

    /**
     * First checks cls's own declared methods, then recurses depth-first through its interfaces.
     * It does not climb superclasses, so callers handle the class chain themselves.
     */
    private static Method findMethodInherited(Class cls, String name, Class rtype, int pcount, Class[] pl) {
        Method m = findMethodDeclared(cls, name, rtype, pcount, pl);
        if (m != null) {
            return m;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                // Recursing reaches superinterfaces at any depth. The first interface that matches
                // ends the search.
                m = findMethodInherited(ifaces[i], name, rtype, pcount, pl);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Static bridge to the private intInvoke3.
     */
    static int forwardInt3(ReflectiveBinder2 binder, Object target, int x1, int x2, int x3) {
        return binder.intInvoke3(target, x1, x2, x3);
    }

    /**
     * objectSetter is set only at 35 and above, so this needs that configuration.
     */
    public void setLongB(Object target, long value) {
        this.objectSetter.invokeAndDiscard(target, value);
    }

    /**
     * Reads the field that setFloatC writes.
     */
    public float readFloatF(Object target) {
        return this.floatGetter.getFloat(target);
    }

    /**
     * Returns its argument unchanged, so throw passThrough(re) rethrows the same RenderException
     * instance.
     */
    private static RenderException passThrough(final RenderException re) {
        return re;
    }

    /**
     * objectGetter is linked with no parameters in both branches.
     */
    public Object getObjectJ(Object target) {
        return this.objectGetter.invokeObjectResult(target);
    }

    /**
     * Seeds all five cells. Every cell except index 1 starts as a String and is decoded and
     * resolved on first use.
     */
    private static void initTables() {

        {
            final int idx = 0;
            linkCells[idx] = "";

            // Index 1 starts resolved as the primitive int class, with its name already in
            // linkNames[1]. decodeIndex returns early for it, and resolveClass hands back
            // Integer.TYPE directly.
            linkCells[1] = Integer.TYPE;
            linkNames[1] = "java/lang/Integer";

            linkCells[2] = "";

            linkCells[3] = "";

            linkCells[4] = "";
        }
    }

    /**
     * listInvoker2 returns a List below 35 and a Stream at 35 and above, so callers get Object and
     * must check the type.
     */
    public Object invokeObject3(Object target, Object param1, Object param2) {
        return this.listInvoker2.invokeObjectResult(target, param1, param2);
    }

    /**
     * Declared fields of cls first, then a depth-first walk of its interfaces. Superclasses are
     * not visited here.
     */
    private static Field findFieldInherited(Class cls, String name, Class type) {
        Field f = findFieldDeclared(cls, name, type);
        if (f != null) {
            return f;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int x = 0; x < ifaces.length; x++) {
                f = findFieldInherited(ifaces[x], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Static bridge to the private objectInvokeInt.
     */
    static Object forwardObjectInt(ReflectiveBinder2 binder, Object target, int param) {
        return binder.objectInvokeInt(target, param);
    }

    /**
     * Returns the inverse of the static ready flag: true while it is unset and false once it is
     * set.
     */
    public static boolean checkReady() {
        final boolean ready = isReady();
        try {
            if (!ready) {
                final boolean b = true;
                return b;
            }
            final boolean b = false;
            return b;
        }
        catch (final RenderException re) {
            throw passThrough(re);
        }
    }

    /**
     * Reads the field that setFloatB writes.
     */
    public float readFloatG(Object target) {
        return this.floatAccessorB.getFloat(target);
    }

    /**
     * Private void call through objectSetter2, reached from outside via forwardSetObjectD.
     */
    private void setObjectD(Object target, Object value) {
        this.objectSetter2.invokeAndDiscard(target, value);
    }

    // Entry format: owner key, method name, parameter type keys and return type key, each ended by '\b'.
    private static Method resolveMethod(final long packed) {
        // Like resolveField, the owner and every type key are themselves packed keys resolved
        // through resolveClass.
        final int idx = decodeIndex(packed);
        final Object linkCell = linkCells[idx];

        if (linkCell instanceof String) {
            final String linkName = linkNames[idx];
            final int ix1 = linkName.indexOf(8);

            final Class owner = resolveClass(Long.parseLong(linkName.substring(0, ix1), 36));

            final int ix2 = linkName.indexOf(8, ix1 + 1);

            final String name = linkName.substring(ix1 + 1, ix2);

            // Counts the separators after the name. Example with letters: for A\bname\bP\bQ\bR\b,
            // the loop finds three separators after the name, so typeCount is 3.
            int typeCount = -1;
            int pos = ix2;
            do {
                ++typeCount;
                ++pos;
            } while ((pos = linkName.indexOf(8, pos)) > -1);

            // The last type is the return type, so the parameter array is one shorter. In the
            // example it holds P and Q and R is the return type. The entry must hold at least the
            // return type.
            final Class[] ptypes = new Class[typeCount - 1];
            Class rtype = null;

            int start = ix2 + 1;
            for (int c = 0; c < typeCount; ++c) {
                final int end = linkName.indexOf(8, start);
                // Each pass overwrites rtype, so after the loop it holds the final, return type,
                // and the earlier values are kept in ptypes.
                rtype = resolveClass(Long.parseLong(linkName.substring(start, end), 36));
                if (c < ptypes.length) {
                    ptypes[c] = rtype;
                }
                start = end + 1;
            }

            // The first pass checks only the declared methods along the superclass chain.
            Class loopClass = owner;
            Class[] ifaces;

            while (true) {
                // Matching needs the exact return class as well as the parameters, so a covariant
                // override with a different return type is not found here.
                final Method rmethod = findMethodDeclared(loopClass, name, rtype, ptypes.length, ptypes);
                if (rmethod != null) {
                    linkCells[idx] = rmethod;
                    return rmethod;
                }

                if (loopClass.getName().equals("java.lang.Object")) {
                    break;
                }

                loopClass = loopClass.getSuperclass();
                // When the chain ends without reaching java.lang.Object, for example from an
                // interface, the class from a fixed key is resolved and the first pass stops.
                if (loopClass == null) {
                    loopClass = resolveClass(240690055661191L);
                    break;
                }
            }

            // The second pass restarts at owner and, at each class in the chain, searches its
            // interfaces recursively. Methods declared on a class always win over interface
            // methods.
            loopClass = owner;
            while (true) {
                if ((ifaces = loopClass.getInterfaces()) != null) {
                    for (int x = 0; x < ifaces.length; ++x) {
                        final Method rmethod = findMethodInherited(ifaces[x], name, rtype, ptypes.length, ptypes);
                        if (rmethod != null) {
                            linkCells[idx] = rmethod;
                            return rmethod;
                        }
                    }
                }

                if (loopClass.getName().equals("java.lang.Object")) {
                    break;
                }

                loopClass = loopClass.getSuperclass();
                if (loopClass == null) {
                    // Unlike the first pass, this one goes on searching from the fixed-key class
                    // and stops only at a class named java.lang.Object.
                    loopClass = resolveClass(240690055661191L);
                }
            }

            final StringBuffer sb = new StringBuffer();
            // The message lists the owner, the return type, the name and the comma-separated
            // parameter types.
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
            for (int j = 0; j < ptypes.length; ++j) {
                sb.append(ptypes[j].getName());
                if (j + 1 < ptypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        // Resolved cells return the cached Method. The cast assumes the index holds a method
        // entry.
        return (Method)linkCell;
    }

    /**
     * intInvoker exists only for value 13.
     */
    private int intInvoke3(Object target, int x1, int x2, int x3) {
        return intInvoker.invokeInt(target, x1, x2, x3);
    }

    /**
     * The value-13 link takes the three ints separately. Every other link takes one argument built
     * from them.
     */
    private boolean checkFour(Object target, int x1, int x2, int x3) {
        try {
            if (Config3.getCachedValue() == 13) {
                return this.booleanInvoker.invokeBoolean(target, x1, x2, x3);
            }
        }
        catch (final RenderException re) {
            throw passThrough(re);
        }
        // For any value other than 13, the three ints are combined by
        // PackedPosition.of(...).toPacked() and passed as the single argument that the
        // one-parameter link expects.
        return booleanInvoker.invokeBoolean(target, PackedPosition.of(x1, x2, x3).toPacked());
    }

    /**
     * booleanInvoker2 is only set for value 13, with three int parameters and a lookupType result.
     */
    public Object invokeObject4(Object target, int x1, int x2, int x3) {
        return this.booleanInvoker2.invokeObjectResult(target, x1, x2, x3);
    }

    /**
     * Static bridge to the private setObjectD.
     */
    static void forwardSetObjectD(ReflectiveBinder2 binder, Object target, Object value) {
        binder.setObjectD(target, value);
    }

    /**
     * Builds every link, branching on Config3.getCachedValue(). For example, value 13 takes the
     * first branch of the first block, the below-23 branch of the second block and the field-link
     * branch of the last block. Value 40 takes the at-least-35 branches throughout. Fields a
     * branch skips stay null.
     */
    public ReflectiveBinder2() {
        super(Constants.rootOwner);
        this.floatAccessor = fieldLinkTyped(stringSite2(4330, 284486262212824L), true, Float.TYPE);
        this.floatGetter = fieldLinkTyped(stringSite3(4331, 284486262212824L), true, Float.TYPE);
        this.floatAccessorB = fieldLinkTyped(stringSite4(4332, 284486262212824L), true, Float.TYPE);
        this.floatAccessor2 = fieldLinkTyped(stringSite5(4333, 284486262212824L), true, Float.TYPE);
        // Made before any branching, so objectIntInvoker exists in every configuration.
        this.objectIntInvoker = methodLink(stringSite6(4334, 284486262212824L), true, Constants.targetClass, new Class[]{Integer.TYPE});

        // Value 13 links the int-based forms of indexedInvoker, booleanInvoker3, booleanInvoker2,
        // intInvoker and booleanInvoker.
        if (Config3.getCachedValue() == 13) {
            try {
                this.indexedInvoker = methodLink(stringSite7(4335, 284486262212824L), true, Constants.resultType, Integer.TYPE, Integer.TYPE);
                this.booleanInvoker3 = methodLink(stringSite8(4336, 284486262212824L), true, Boolean.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                this.booleanInvoker2 = methodLink(stringSite9(4337, 284486262212824L), true, Constants.lookupType, new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
                // The two flagInvoker links have the same shape and differ only in their second
                // argument: true when the toggles are enabled, FeatureFlags.fastPath otherwise.
                if (FeatureFlags.Toggles.isEnabled()) {
                    this.flagInvoker = methodLink(stringSite10(4338, 284486262212824L), true, Constants.flagType, Constants.paramType, Constants.paramType, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE);
                } else {
                    this.flagInvoker = methodLink(stringSite11(4339, 284486262212824L), FeatureFlags.fastPath, Constants.flagType, Constants.paramType, Constants.paramType, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE);
                }
            } catch (final RenderException re) {
                throw passThrough(re);
            }
            this.intInvoker = methodLink(stringSite12(4340, 284486262212824L), true, Integer.TYPE, new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
            this.booleanInvoker = methodLink(stringSite13(4341, 284486262212824L), true, Boolean.TYPE, new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE});
        } else {
            try {
                // At 35 and above several links name their owner explicitly through
                // methodLinkFrom, while the lower branch uses methodLink for the same roles.
                if (Config3.getCachedValue() >= 35) {
                    this.booleanInvoker4 = methodLinkFrom(Constants.primaryOwner, stringSite14(4342, 284486262212824L), true, Boolean.TYPE, Constants.objectType);
                    this.indexedInvoker = methodLink(stringSite15(4343, 284486262212824L), true, Constants.resultType, new Class[]{Constants.objectType});
                    this.pairInvoker = methodLink(stringSite16(4344, 284486262212824L), true, Constants.pairType, new Class[]{Constants.objectType});
                    this.flagInvoker = methodLinkFrom(Constants.wrapperOwner, stringSite17(4345, 284486262212824L), FeatureFlags.fastPath, Constants.altOwner, Constants.fallbackType);
                    this.booleanInvoker = methodLinkDirect(stringSite18(4346, 284486262212824L), true, Boolean.TYPE, Constants.objectType);
                    this.pairInvoker2 = methodLinkFrom(Constants.primaryOwner, stringSite19(4347, 284486262212824L), true, Constants.resultAlt, Constants.objectType);
                } else {
                    this.booleanInvoker4 = methodLink(stringSite20(4348, 284486262212824L), true, Boolean.TYPE, new Class[]{Constants.objectType});
                    this.indexedInvoker = methodLink(stringSite21(4349, 284486262212824L), true, Constants.resultType, new Class[]{Constants.objectType});
                    this.pairInvoker = methodLink(stringSite22(4350, 284486262212824L), true, Constants.listType, new Class[]{Constants.objectType});
                    this.flagInvoker = methodLink(stringSite23(4351, 284486262212824L), true, Constants.flagType, Constants.paramType, Constants.paramType, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE);
                    this.booleanInvoker = methodLink(stringSite24(4352, 284486262212824L), true, Boolean.TYPE, new Class[]{Constants.objectType});
                    // With value 15 and AppController.current.isLicensed() true, booleanInvoker3
                    // is linked with true. In every other below-35 case the second argument is
                    // FeatureFlags.fastPath.
                    if (Config3.getCachedValue() == 15 && AppController.current.isLicensed()) {
                        this.booleanInvoker3 = methodLink(stringSite25(4353, 284486262212824L), true, Boolean.TYPE, Constants.objectType, Constants.objectType);
                    } else {
                        this.booleanInvoker3 = methodLink(stringSite26(4354, 284486262212824L), FeatureFlags.fastPath, Boolean.TYPE, Constants.objectType, Constants.objectType);
                    }
                }
            } catch (final RenderException re) {
                throw passThrough(re);
            }
        }

        try {
            // Three ranges: below 23, 23 to 34, and 35 and above. Only the lowest range sets
            // listBooleanInvoker, and only the top range leaves objectInvoker unset.
            if (Config3.getCachedValue() < 23) {
                if (Config3.getCachedValue() == 15) {
                    this.listBooleanInvoker = methodLink(stringSite30(4358, 284486262212824L), true, Boolean.TYPE, new Class[]{Constants.valueType});
                } else {
                    this.listBooleanInvoker = methodLink(stringSite31(4359, 284486262212824L), FeatureFlags.fastPath, Boolean.TYPE, new Class[]{Constants.valueType});
                }
                this.listInvoker2 = methodLink(stringSite32(4360, 284486262212824L), true, List.class, Constants.targetClass, Constants.valueType);
                this.objectInvoker = methodLink(stringSite33(4361, 284486262212824L), true, Constants.noArgType, new Class[0]);
            } else if (Config3.getCachedValue() < 35) {
                this.listInvoker2 = methodLink(stringSite28(4356, 284486262212824L), true, List.class, Constants.targetClass, Constants.valueType);
                this.objectInvoker = methodLink(stringSite29(4357, 284486262212824L), true, Constants.noArgType, new Class[0]);
            } else {
                // At 35 and above the link is owned by streamOwner and returns Stream instead of
                // List.
                this.listInvoker2 =
                        methodLinkFrom(Constants.streamOwner, stringSite27(4355, 284486262212824L), true, Stream.class, Constants.targetClass, Constants.valueType);
            }
        }
        catch (final RenderException re) {
            throw passThrough(re);
        }
        try {
            // At 35 and above the calls become method links on named owners. Below that,
            // listGetter2, listGetter3 and listGetter4 are field links and the rest use
            // methodLink.
            if (Config3.getCachedValue() >= 35) {
                this.iterableGetter = methodLinkFrom(Constants.mainOwner, stringSite34(4362, 284486262212824L), true, Iterable.class, new Class[]{});
                this.listInvoker = methodLink(stringSite35(4363, 284486262212824L), true, List.class, new Class[]{Constants.targetClass, Constants.valueType, Predicate.class});
                this.objectSetter2 = methodLinkFrom(Constants.mainOwner, stringSite36(4364, 284486262212824L), true, Void.TYPE, Constants.targetClass);
                this.objectIndexInvoker = methodLink(stringSite37(4365, 284486262212824L), true, Constants.resultType, Integer.TYPE, Integer.TYPE);
                this.objectGetter = methodLinkFrom(Constants.fieldOwner, stringSite38(4366, 284486262212824L), true, Constants.elementType, new Class[]{});
                this.indexedSetter = methodLinkFrom(Constants.mainOwner, stringSite39(4367, 284486262212824L), true, Void.TYPE, Integer.TYPE, Constants.targetClass);
                // longSetter takes FeatureFlags.fastPath as its second argument here, where the
                // lower branch passes true.
                this.longSetter = methodLinkFrom(Constants.mainOwner, stringSite40(4368, 284486262212824L), FeatureFlags.fastPath, Void.TYPE, Long.TYPE);
                this.bulkSetter = methodLinkFrom(Constants.otherOwner, stringSite41(4369, 284486262212824L), true, Void.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                this.objectSetter = methodLinkFrom(Constants.mainOwner, stringSite42(4370, 284486262212824L), true, Void.TYPE, Long.TYPE);
            } else {
                this.listGetter4 = fieldLinkTyped(stringSite43(4371, 284486262212824L), true, List.class);
                this.listGetter3 = fieldLinkTyped(stringSite44(4372, 284486262212824L), true, List.class);
                this.listGetter2 = fieldLinkTyped(stringSite45(4373, 284486262212824L), true, Constants.listOwner);
                this.listInvoker = methodLink(stringSite46(4374, 284486262212824L), true, List.class, Constants.targetClass, Constants.valueType);
                this.objectSetter2 = methodLink(stringSite47(4375, 284486262212824L), true, Void.TYPE, new Class[]{Constants.targetClass});
                this.objectIndexInvoker = methodLink(stringSite48(4376, 284486262212824L), true, Constants.resultType, Integer.TYPE, Integer.TYPE);
                this.objectGetter = methodLink(stringSite49(4377, 284486262212824L), true, Constants.elementType, new Class[]{});
                this.indexedSetter = methodLink(stringSite50(4378, 284486262212824L), true, Void.TYPE, new Class[]{Constants.targetClass});
                this.bulkSetter = methodLink(stringSite51(4379, 284486262212824L), true, Void.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE);
                this.longSetter = methodLink(stringSite52(4380, 284486262212824L), true, Void.TYPE, new Class[]{Long.TYPE});
            }
        }
        catch (final RenderException re) {
            throw passThrough(re);
        }
    }

    /**
     * Reads the field that setFloatA writes.
     */
    public float readFloatH(Object target) {
        return this.floatAccessor.getFloat(target);
    }

    /**
     * Builds a direct handle for the member behind the key. The first character of the call name
     * picks the access kind, and the handle gets one ignored trailing long so its type lines up
     * with call types that end in the key.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final MethodType methodType, final long idx) {
        MethodHandle methodHandle = null;
        final char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (kind == 'g' || kind == '\u00c7' || kind == '\u00dd' || kind == '\u00ff') {
                field = (Field)resolveField(idx);
                // Declaring class, name and type come from the resolved Field, so the lookup
                // targets the class that actually declares it, not the class named in the entry.
                final Class clazz = field.getDeclaringClass();
                final String fname = field.getName();
                final Class ftype = field.getType();
                if (kind == 'g') {
                    methodHandle = lookup.findGetter(clazz, fname, ftype);
                }
                else if (kind == '\u00c7') {
                    methodHandle = lookup.findSetter(clazz, fname, ftype);
                }
                else if (kind == '\u00dd') {
                    methodHandle = lookup.findStaticGetter(clazz, fname, ftype);
                }
                else {
                    methodHandle = lookup.findStaticSetter(clazz, fname, ftype);
                }
            }
            else {
                method = (Method)resolveMethod(idx);
                final Class clazz = method.getDeclaringClass();
                final String mname = method.getName();
                // The MethodType is rebuilt from the resolved Method's exact return and parameter
                // types, so the lookup finds that same method.
                final MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00a3') {
                    methodHandle = lookup.findVirtual(clazz, mname, mtype);
                }
                else if (kind == 'Q') {
                    methodHandle = lookup.findStatic(clazz, mname, mtype);
                }
                else {
                    // findSpecial only works when the lookup may access the declaring class as a
                    // special caller. Otherwise it throws, and that is reported below.
                    methodHandle = lookup.findSpecial(clazz, mname, mtype, clazz);
                }
            }
            // Example: a getter handle of type (Owner)FieldType gets a long inserted at index 1,
            // giving (Owner, long)FieldType for a call type of two parameters. The key argument is
            // then accepted and ignored.
            methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
            return methodHandle;
        }
        catch (final Exception e) {
            final StringBuilder sb = new StringBuilder();
            // The message names the exception class, then the field or method that was being
            // linked, or " null " when resolving itself failed, then the exception text.
            sb.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Two-object form of booleanInvoker3, which matches the below-35 link made when the value is
     * not 13.
     */
    private boolean checkThree(Object target, Object param1, Object param2) {
        return this.booleanInvoker3.invokeBoolean(target, param1, param2);
    }

    /**
     * Only fields declared on cls itself, matched by name and identical type class. The first
     * match wins and the method returns null when there is none.
     */
    private static Field findFieldDeclared(Class cls, String name, Class type) {
        Field[] farr = cls.getDeclaredFields();
        for (int i = 0; i < farr.length; i++) {
            Field f = farr[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * Overwrites the shared static flag for all instances.
     */
    public static void setReady(boolean ready) {
        ReflectiveBinder2.ready = ready;
    }

    /**
     * pairInvoker is only linked when the value is not 13.
     */
    public Object invokeObject2c(Object target, Object param) {
        return this.pairInvoker.invokeObjectResult(target, param);
    }

    /**
     * objectIndexInvoker takes two ints in both branches of the last constructor block.
     */
    private Object invokeObjectInt2(Object target, int param1, int param2) {
        return this.objectIndexInvoker.invokeObjectResult(target, param1, param2);
    }

    /**
     * booleanInvoker4 exists only when the value is not 13.
     */
    public boolean checkPair(Object target, Object param) {
        return this.booleanInvoker4.invokeBoolean(target, param);
    }

    /**
     * Writes the field that readFloatG reads.
     */
    public void setFloatB(Object target, float param) {
        this.floatAccessorB.setFloat(target, param);
    }

    /**
     * Static bridge to the private voidInvoke6.
     */
    static void forwardVoid6(ReflectiveBinder2 binder, Object target, int x1, int x2, int x3, int x4, int x5, int x6) {
        binder.voidInvoke6(target, x1, x2, x3, x4, x5, x6);
    }

    /**
     * pairInvoker2 is only linked at 35 and above when the value is not 13.
     */
    public Object invokeObject2(Object target, Object param) {
        return this.pairInvoker2.invokeObjectResult(target, param);
    }

    // Decodes the table entry selected by the packed key on first use and returns its index.
    private static int decodeIndex(final long packed) {
        // The top 18 bits select the table index. The index must be below the table length of 5,
        // or the array access throws.
        final int idx = (int)(packed >>> 46);
        // A decoded name means the work is done, and a non-String cell has nothing to decode. Both
        // return at once, so each entry is decoded at most once.
        if (linkNames[idx] != null) {
            return idx;
        }
        if (!(linkCells[idx] instanceof String)) {
            return idx;
        }
        // Bits 42 to 47 give a 6-bit step from 0 to 63. The switch maps each step to a key, with
        // 63 falling to the default.
        final int step = (int)(packed >>> 42 & 63L);
        int key = 0;
        switch (step) {
            case 0: {
                key = 30;
                break;
            }
            case 1: {
                key = 24;
                break;
            }
            case 2: {
                key = 47;
                break;
            }
            case 3: {
                key = 4;
                break;
            }
            case 4: {
                key = 40;
                break;
            }
            case 5: {
                key = 45;
                break;
            }
            case 6: {
                key = 33;
                break;
            }
            case 7: {
                key = 36;
                break;
            }
            case 8: {
                key = 46;
                break;
            }
            case 9: {
                key = 16;
                break;
            }
            case 10: {
                key = 37;
                break;
            }
            case 11: {
                key = 23;
                break;
            }
            case 12: {
                key = 58;
                break;
            }
            case 13: {
                key = 34;
                break;
            }
            case 14: {
                key = 57;
                break;
            }
            case 15: {
                key = 17;
                break;
            }
            case 16: {
                key = 18;
                break;
            }
            case 17: {
                key = 22;
                break;
            }
            case 18: {
                key = 44;
                break;
            }
            case 19: {
                key = 61;
                break;
            }
            case 20: {
                key = 27;
                break;
            }
            case 21: {
                key = 15;
                break;
            }
            case 22: {
                key = 42;
                break;
            }
            case 23: {
                key = 41;
                break;
            }
            case 24: {
                key = 55;
                break;
            }
            case 25: {
                key = 28;
                break;
            }
            case 26: {
                key = 32;
                break;
            }
            case 27: {
                key = 21;
                break;
            }
            case 28: {
                key = 54;
                break;
            }
            case 29: {
                key = 7;
                break;
            }
            case 30: {
                key = 43;
                break;
            }
            case 31: {
                key = 31;
                break;
            }
            case 32: {
                key = 1;
                break;
            }
            case 33: {
                key = 56;
                break;
            }
            case 34: {
                key = 12;
                break;
            }
            case 35: {
                key = 6;
                break;
            }
            case 36: {
                key = 19;
                break;
            }
            case 37: {
                key = 10;
                break;
            }
            case 38: {
                key = 9;
                break;
            }
            case 39: {
                key = 59;
                break;
            }
            case 40: {
                key = 29;
                break;
            }
            case 41: {
                key = 52;
                break;
            }
            case 42: {
                key = 2;
                break;
            }
            case 43: {
                key = 26;
                break;
            }
            case 44: {
                key = 53;
                break;
            }
            case 45: {
                key = 8;
                break;
            }
            case 46: {
                key = 62;
                break;
            }
            case 47: {
                key = 11;
                break;
            }
            case 48: {
                key = 35;
                break;
            }
            case 49: {
                key = 49;
                break;
            }
            case 50: {
                key = 14;
                break;
            }
            case 51: {
                key = 3;
                break;
            }
            case 52: {
                key = 13;
                break;
            }
            case 53: {
                key = 20;
                break;
            }
            case 54: {
                key = 48;
                break;
            }
            case 55: {
                key = 5;
                break;
            }
            case 56: {
                key = 51;
                break;
            }
            case 57: {
                key = 0;
                break;
            }
            case 58: {
                key = 39;
                break;
            }
            case 59: {
                key = 50;
                break;
            }
            case 60: {
                key = 60;
                break;
            }
            case 61: {
                key = 63;
                break;
            }
            case 62: {
                key = 38;
                break;
            }
            default: {
                key = 25;
                break;
            }
        }
        final int adj = key;
        final int[] ta = new int[6];
        // Splits the low 42 bits into six 7-bit groups, most significant first: t = 0 reads bits
        // 35 to 41 and t = 5 reads bits 0 to 6. Each group minus the key is wrapped into 0 to 127,
        // so a group of 3 with a key of 9 gives -6 and then 122.
        for (int t = 0; t < ta.length; ++t) {
            final int check = (int)(packed >>> 7 * (5 - t) & 127L);
            final int tb = check - adj;
            ta[t] = ((tb < 0) ? (tb + 128) : tb);
        }
        final char[] cs = ((String)linkCells[idx]).toCharArray();
        // Characters are XORed with the six values in turn, repeating every six. The first zero
        // value ends the loop and leaves the remaining characters unchanged.
        for (int c = 0; c < cs.length; ++c) {
            final int tc = ta[c % ta.length];
            if (tc == 0) {
                break;
            }
            cs[c] ^= (char)tc;
        }
        // The decoded text goes into linkNames while the cell keeps its String, so the resolve
        // methods can still tell the entry is unresolved.
        linkNames[idx] = new String(cs);
        return idx;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, leave without being wrapped. The
     * declared return type only lets callers write throw rethrow(t), and the method never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Returns a member name from a call site built once and stored in slot 0 of CallLinkage.cells.
     * The listGetter initializer uses it.
     */
    private static String stringSite0(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(0);
        // The first caller builds the site. If another thread stored one first, keep returns that
        // stored one instead.
        if (sc == null) {
            try {
                sc = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the site's exact type (int, long)String. The cast to String and
            // the int and long arguments are part of matching that type.
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Caches in slot 1 a static handle found on this class with the bootstrapType0 shape. All
     * stringSite call sites are built through it.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinkage sc = CallLinkage.cells.get(1);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveBinder2.class, "", bootstrapType0()), null);
            }
            catch (final LinkageError e2) {
                sc = CallLinkage.keep(1, null, e2);
            }
            catch (final ReflectiveOperationException e3) {
                // Reflection failures are turned into the matching LinkageError before being
                // stored, so get throws an Error for every kind of failure.
                sc = CallLinkage.keep(1, null, CallLinkage.failure(e3));
            }
        }
        // get throws the stored error if lookup failed. Otherwise it returns the cached handle.
        return (MethodHandle)sc.get();
    }

    private static MethodType bootstrapType0() {
        // The (Lookup, String, MethodType) to CallSite shape, the same shape bootstrap declares.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        // Every stringSite call site must have this exact type, and CallLinkage.site checks the
        // built site against it.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Same pattern as stringSite0, cached in slot 2 and used by the booleanGetter initializer.
     */
    private static String stringSite1(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(2);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Caches in slot 3 the handle that bootstrap forwards collected call arguments to. Its type is
     * bootstrapType2.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinkage sc = CallLinkage.cells.get(3);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(3, MethodHandles.lookup().findStatic(ReflectiveBinder2.class, "", bootstrapType2()), null);
            }
            catch (final LinkageError e2) {
                sc = CallLinkage.keep(3, null, e2);
            }
            catch (final ReflectiveOperationException e3) {
                sc = CallLinkage.keep(3, null, CallLinkage.failure(e3));
            }
        }
        return (MethodHandle)sc.get();
    }

    private static MethodType bootstrapType2() {
        // Matches the parameters of bootstrapTarget: lookup, site, name, call type and the
        // collected argument array, returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Slot 4 call site, naming the floatAccessor link.
     */
    private static String stringSite2(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(4);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 5 call site, naming the floatGetter link.
     */
    private static String stringSite3(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(5);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 6 call site, naming the floatAccessorB link.
     */
    private static String stringSite4(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(6);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 7 call site, naming the floatAccessor2 link.
     */
    private static String stringSite5(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(7);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 8 call site, naming the objectIntInvoker link that every configuration makes.
     */
    private static String stringSite6(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(8);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(8, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 9 call site, naming indexedInvoker for value 13.
     */
    private static String stringSite7(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(9);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(9, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 10 call site, naming the six-int booleanInvoker3 link for value 13.
     */
    private static String stringSite8(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(10);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(10, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 11 call site, naming booleanInvoker2, which only value 13 links.
     */
    private static String stringSite9(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(11);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(11, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 12 call site, naming flagInvoker for value 13 with the toggles enabled.
     */
    private static String stringSite10(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(12);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(12, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 13 call site, naming flagInvoker for value 13 with the toggles disabled.
     */
    private static String stringSite11(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(13);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(13, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 14 call site, naming the three-int intInvoker link.
     */
    private static String stringSite12(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(14);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(14, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 15 call site, naming the three-int booleanInvoker link for value 13.
     */
    private static String stringSite13(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(15);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(15, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 16 call site, naming booleanInvoker4 at 35 and above.
     */
    private static String stringSite14(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(16);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(16, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 17 call site, naming the objectType indexedInvoker link at 35 and above.
     */
    private static String stringSite15(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(17);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(17, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(17, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 18 call site, naming pairInvoker at 35 and above.
     */
    private static String stringSite16(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(18);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(18, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(18, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 19 call site, naming the one-parameter flagInvoker link at 35 and above.
     */
    private static String stringSite17(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(19);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(19, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(19, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 20 call site, naming the booleanInvoker link made with methodLinkDirect.
     */
    private static String stringSite18(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(20);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(20, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(20, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 21 call site, naming pairInvoker2, the only link that sets that field.
     */
    private static String stringSite19(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(21);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(21, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(21, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 22 call site, naming booleanInvoker4 when the value is neither 13 nor at least 35.
     */
    private static String stringSite20(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(22);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(22, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(22, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 23 call site, naming indexedInvoker in the same below-35 branch.
     */
    private static String stringSite21(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(23);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(23, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(23, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 24 call site, naming the listType pairInvoker link below 35.
     */
    private static String stringSite22(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(24);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(24, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(24, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 25 call site, naming the five-parameter flagInvoker link below 35.
     */
    private static String stringSite23(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(25);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(25, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(25, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 26 call site, naming the one-object booleanInvoker link below 35.
     */
    private static String stringSite24(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(26);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(26, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(26, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 27 call site, naming booleanInvoker3 for value 15 with a licensed controller.
     */
    private static String stringSite25(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(27);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(27, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(27, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 28 call site, naming booleanInvoker3 for the other below-35 cases.
     */
    private static String stringSite26(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(28);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(28, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(28, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 29 call site, naming the Stream-returning listInvoker2 link at 35 and above.
     */
    private static String stringSite27(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(29);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(29, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(29, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 30 call site, naming listInvoker2 for values 23 to 34.
     */
    private static String stringSite28(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(30);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(30, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(30, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 31 call site, naming objectInvoker for values 23 to 34.
     */
    private static String stringSite29(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(31);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(31, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(31, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 32 call site, naming listBooleanInvoker for value 15.
     */
    private static String stringSite30(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(32);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(32, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(32, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 33 call site, naming listBooleanInvoker for the other values below 23.
     */
    private static String stringSite31(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(33);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(33, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(33, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 34 call site, naming listInvoker2 below 23.
     */
    private static String stringSite32(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(34);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(34, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(34, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 35 call site, naming objectInvoker below 23.
     */
    private static String stringSite33(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(35);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(35, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(35, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 36 call site, naming the iterableGetter link.
     */
    private static String stringSite34(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(36);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(36, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(36, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 37 call site, naming the Predicate-taking listInvoker link.
     */
    private static String stringSite35(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(37);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(37, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(37, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 38 call site, naming objectSetter2 at 35 and above.
     */
    private static String stringSite36(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(38);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(38, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(38, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 39 call site, naming objectIndexInvoker at 35 and above.
     */
    private static String stringSite37(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(39);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(39, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(39, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 40 call site, naming objectGetter at 35 and above.
     */
    private static String stringSite38(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(40);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(40, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(40, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 41 call site, naming the two-parameter indexedSetter link.
     */
    private static String stringSite39(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(41);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(41, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(41, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 42 call site, naming longSetter at 35 and above.
     */
    private static String stringSite40(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(42);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(42, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(42, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 43 call site, naming bulkSetter at 35 and above.
     */
    private static String stringSite41(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(43);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(43, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(43, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 44 call site, naming objectSetter, the only link that sets it.
     */
    private static String stringSite42(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(44);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(44, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(44, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 45 call site, naming the listGetter4 field link below 35.
     */
    private static String stringSite43(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(45);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(45, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(45, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 46 call site, naming the listGetter3 field link below 35.
     */
    private static String stringSite44(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(46);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(46, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(46, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 47 call site, naming the listGetter2 field link below 35.
     */
    private static String stringSite45(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(47);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(47, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(47, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 48 call site, naming the two-parameter listInvoker link below 35.
     */
    private static String stringSite46(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(48);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(48, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(48, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 49 call site, naming objectSetter2 below 35.
     */
    private static String stringSite47(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(49);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(49, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(49, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 50 call site, naming objectIndexInvoker below 35.
     */
    private static String stringSite48(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(50);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(50, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(50, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 51 call site, naming objectGetter below 35.
     */
    private static String stringSite49(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(51);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(51, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(51, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 52 call site, naming the one-parameter indexedSetter link.
     */
    private static String stringSite50(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(52);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(52, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(52, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 53 call site, naming bulkSetter below 35.
     */
    private static String stringSite51(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(53);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(53, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(53, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Slot 54 call site, the highest index the 55-cell array allows, naming longSetter below 35.
     */
    private static String stringSite52(final int id, final long tag) {
        CallLinkage sc = CallLinkage.cells.get(54);
        if (sc == null) {
            try {
                sc = CallLinkage.keep(54, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError e) {
                sc = CallLinkage.keep(54, null, e);
            }
        }
        try {
            return (String)((CallSite)sc.get()).getTarget().invokeExact(id, tag);
        }
        catch (final Throwable e2) {
            throw CallLinkage.pass(e2);
        }
    }

    /**
     * Holds one cached linkage result per slot: either a value or the LinkageError that building
     * it raised. The slots are shared through a static array.
     */
    private static final class CallLinkage
    {
        /**
         * Slots 1 and 3 hold bootstrap handles. Slot 0, slot 2 and slots 4 to 54 hold the
         * stringSite call sites.
         */
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;

        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so the first result wins when threads
         * race. The slot is read back so every caller uses that same stored result.
         */
        static CallLinkage keep(final int id, final Object value, final LinkageError error) {
            CallLinkage.cells.compareAndSet(id, null, new CallLinkage(value, error));
            return CallLinkage.cells.get(id);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object out = bootstrap.invokeWithArguments(args);
                // args[2] is the requested MethodType. The result must be a CallSite whose target
                // has exactly that type.
                if (out instanceof CallSite && ((CallSite)out).getTarget().type().equals(args[2])) {
                    return out;
                }
                // These exceptions are not Errors, so the Throwable handler below wraps them in
                // BootstrapMethodError.
                throw (out instanceof CallSite) ? new WrongMethodTypeException() : new ClassCastException();
            }
            catch (final Error error) {
                // Errors, including LinkageError subclasses, pass through unwrapped.
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then
         * invokes it. The result passes through an identity handle for the class in args[2], which
         * converts it to that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the error defaults to IncompatibleClassChangeError, and the later checks
         * replace it with IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the
         * exception type.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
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
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            error.initCause((e.getCause() != null) ? e.getCause() : e);
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, letting the stringSite methods throw any
         * Throwable from invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T)e;
        }

        static {
            // 55 slots cover indices 0 to 54, the highest being stringSite52's slot. A new site
            // needs a larger array.
            cells = new AtomicReferenceArray<>(55);
        }
    }
}
