/*
 * Keeps a set of named bindings, each a MethodSignature2 holding alias names and accepted classes,
 * and answers hasBinding by matching a name case-insensitively, then checking the expression's
 * type or whether its value is empty. The alias names come from the lookupString methods, which
 * link call sites lazily through a bootstrap handle and cache each site in its own LinkCell slot.
 * The remaining static methods resolve classes, fields and methods from encoded long values:
 * decodeEntry maps a value to a table index and decodes that entry's string once, loadClass,
 * resolveField and resolveMethod parse the decoded text and replace the cached entry with the
 * resolved Class, Field or Method, and resolveHandle turns that member into a MethodHandle.
 * bootstrapCallSite and invokeBootstrap then install that handle into a MutableCallSite on its
 * first call. cachedValues and decodedStrings are static tables shared by all of these, filled in
 * the static initializer and overwritten in place as entries resolve.
 */
package app;

import app.linkage.*;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class NetworkManager {
    /**
     * Returns the call-site bootstrap handle cached in slot 1. On first use it looks up a static
     * method of this class with the (Lookup, String, MethodType) to CallSite shape. A failed
     * lookup is stored as a LinkageError, so this call and every later one rethrow that same error
     * through LinkCell.get instead of retrying.
     */
    private static MethodHandle siteBootstrap() {
        LinkCell linked = LinkCell.cells.get(1);
        // Two threads may both see null here; keep stores only the first cell through
        // compareAndSet, and both read back that same cell.
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(NetworkManager.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into the matching LinkageError, which
                // get can throw without a throws clause.
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same shape as bootstrapCallSite's parameters: caller lookup, name and requested type in,
     * CallSite out.
     */
    private static MethodType callSiteBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Every string call site has this (int, long) to String type, matching the index and seed that
     * each lookupString method passes.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links the call site for slot 0 on first use: LinkCell.site runs the bootstrap with this
     * class's lookup, an empty name and stringSiteType, then checks the returned site's target
     * type. Every call then invokes the site's current target with index and seed. A link failure
     * is cached, so every later call throws the same LinkageError.
     */
    private static String lookupString0(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type; site already checked the
            // target against stringSiteType, so a type mismatch fails during linking rather than
            // here.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable from the target unchanged, checked ones included,
            // without a throws clause on this method.
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Same steps as lookupString0 on slot 2; slot 1 belongs to siteBootstrap, so lookupStringN
     * uses slot N + 1 and each string site is linked and cached on its own.
     */
    private static String lookupString1(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString2(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString3(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString4(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString5(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString6(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString7(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString8(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 10, following the N + 1 rule; a link failure in one string slot does not affect the
     * others.
     */
    private static String lookupString9(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString10(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCell.keep(11, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString11(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCell.keep(12, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString12(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCell.keep(13, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString13(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCell.keep(14, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString14(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCell.keep(15, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString15(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCell.keep(16, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString16(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkCell.keep(17, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString17(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkCell.keep(18, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static String lookupString18(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkCell.keep(19, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 20 is the last string slot; slot 21 holds the invoke bootstrap handle.
     */
    private static String lookupString19(int index, long seed) {
        LinkCell linked = LinkCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkCell.keep(20, LinkCell.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Caches in slot 21 the static handle with invokeBootstrapType, using the same lookup and
     * failure caching as siteBootstrap. bootstrapCallSite calls this each time it builds a site,
     * so the lookup itself runs only once.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkCell.keep(21, MethodHandles.lookup().findStatic(NetworkManager.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(21, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(21, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches invokeBootstrap's parameter list (Lookup, MutableCallSite, String, MethodType,
     * Object[]) with an Object result, which lets asCollector gather the call-site arguments into
     * the trailing array.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One lazily linked value, or the LinkageError raised while linking it. Callers pass either a
     * value or an error, and the cell never changes once stored.
     */
    private static final class LinkCell {
        /**
         * 22 slots: 0 and 2 to 20 for the twenty string sites, 1 for the site bootstrap and 21 for
         * the invoke bootstrap.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet only replaces null, and the slot is re-read so a caller
         * whose cell lost the race gets the stored one. Errors are stored the same way, so a
         * failed link is never retried.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a link failure shows up at each use and not
         * only the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with arguments ordered (lookup, name, type). It rejects a result that
         * is not a CallSite, or whose target type differs from the requested MethodType in
         * arguments[2]. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters and a Lookup first, otherwise
         * BootstrapMethodError. The bootstrap's result goes through an identity handle for the
         * class in arguments[2], so it is converted to that class as MethodHandle.invoke would.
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
         * If the cause is already a LinkageError it is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the exception's own cause, or the
         * exception itself when it has none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is inferred at the call site, so the cast lets a checked Throwable escape without a
         * throws clause. The RuntimeException return type only lets callers write throw pass(...);
         * the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * An entry starts as a String (or, at index 1, a Class) and is replaced by the resolved Class,
     * Field or Method once resolved. With five entries, every encoded value must yield an index
     * from 0 to 4.
     */
    private static final Object[] cachedValues = new Object[5];
    /**
     * Decoded text for the matching cachedValues index, written once by decodeEntry and read by
     * the resolvers.
     */
    private static final String[] decodedStrings = new String[5];

    static {
        // Runs before any static method uses the tables, because the resolvers index into them.
        initTables();
    }

    /**
     * Index 1 is preset to int's Class, so loadClass returns it without Class.forName. Because
     * decodedStrings[1] is also set, decodeEntry skips that index.
     */
    private static void initTables() {
        cachedValues[0] = "";
        cachedValues[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }

    // The first character of the action selects field access (getter/setter, instance/static) or method lookup.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite bootstrap, String action, MethodType type, long encoded) {
        char op = action.charAt(0);
        Class declaringClass;
        MethodHandle target;
        Field field = null;
        Method method = null;
        try {
            // Field operators: 162 is an instance getter, 'y' an instance setter, 'z' a static
            // getter and 238 a static setter. Any other character resolves a method instead.
            if (op == 162 || op == 'y' || op == 'z' || op == 238) {
                field = resolveField(encoded);
                declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type2 = field.getType();
                if (op == 162) {
                    target = caller.findGetter(declaringClass, name, type2);
                } else if (op == 'y') {
                    target = caller.findSetter(declaringClass, name, type2);
                } else if (op == 'z') {
                    target = caller.findStaticGetter(declaringClass, name, type2);
                } else {
                    target = caller.findStaticSetter(declaringClass, name, type2);
                }
            } else {
                method = resolveMethod(encoded);
                declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Method operators: 'k' is a virtual call and 'J' a static call; any other
                // character falls through to findSpecial.
                if (op == 'k') {
                    target = caller.findVirtual(declaringClass, name, methodType);
                } else if (op == 'J') {
                    target = caller.findStatic(declaringClass, name, methodType);
                } else {
                    // findSpecial uses declaringClass as the special caller, so the lookup must be
                    // allowed to act for that class; otherwise it throws, and the catch below
                    // reports it.
                    target = caller.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            }
            // The call site's type ends with the encoded long, which the resolved member does not
            // take, so an ignored long is inserted at that position. Example: site type (Object,
            // long) to int with an instance getter taking (Object) gives a handle taking (Object,
            // long).
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception thrown) {
            StringBuilder detail = new StringBuilder();
            detail.append(thrown.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(thrown.toString());
            throw new RuntimeException(detail.toString());
        }
    }

    // The table index sits in the top bits of the encoded value; the lower bits carry the XOR key.
    private static int decodeEntry(long encoded) {
        int index = (int) (encoded >>> 46);
        // An already decoded index is returned at once, so each entry's string is decoded at most
        // once.
        if (decodedStrings[index] != null) {
            return index;
        }
        Object cached = cachedValues[index];
        // A non-String entry is already resolved, or preset like index 1, and needs no decoding.
        if (!(cached instanceof String)) {
            return index;
        }
        // The selector is the 6 bits from 42 to 47 and picks a base below. The first branch whose
        // case equals the selector sets it, and values not listed fall to the default.
        int selector = (int) (encoded >>> 42 & 63);
        int base = 0;
        switch (selector) {
            case 0:
                base = 17;
                break;
            case 1:
                base = 11;
                break;
            case 2:
                base = 37;
                break;
            case 3:
                base = 63;
                break;
            case 4:
                base = 58;
                break;
            case 5:
                base = 15;
                break;
            case 6:
                base = 0;
                break;
            case 7:
                base = 32;
                break;
            case 8:
                base = 14;
                break;
            case 9:
                base = 48;
                break;
            case 10:
                base = 34;
                break;
            case 11:
                base = 2;
                break;
            case 12:
                base = 22;
                break;
            case 13:
                base = 25;
                break;
            case 14:
                base = 33;
                break;
            case 15:
                base = 45;
                break;
            case 16:
                base = 47;
                break;
            case 17:
                base = 4;
                break;
            case 18:
                base = 12;
                break;
            case 19:
                base = 52;
                break;
            case 20:
                base = 23;
                break;
            case 21:
                base = 16;
                break;
            case 22:
                base = 6;
                break;
            case 23:
                base = 60;
                break;
            case 24:
                base = 26;
                break;
            case 25:
                base = 28;
                break;
            case 26:
                base = 44;
                break;
            case 27:
                base = 29;
                break;
            case 28:
                base = 53;
                break;
            case 29:
                base = 30;
                break;
            case 30:
                base = 19;
                break;
            case 31:
                base = 20;
                break;
            case 32:
                base = 3;
                break;
            case 33:
                base = 5;
                break;
            case 34:
                base = 1;
                break;
            case 35:
                base = 8;
                break;
            case 36:
                base = 27;
                break;
            case 37:
                base = 46;
                break;
            case 38:
                base = 62;
                break;
            case 39:
                base = 31;
                break;
            case 40:
                base = 7;
                break;
            case 41:
                base = 39;
                break;
            case 42:
                base = 38;
                break;
            case 43:
                base = 21;
                break;
            case 44:
                base = 24;
                break;
            case 45:
                base = 54;
                break;
            case 46:
                base = 59;
                break;
            case 47:
                base = 35;
                break;
            case 48:
                base = 55;
                break;
            case 49:
                base = 9;
                break;
            case 50:
                base = 57;
                break;
            case 51:
                base = 36;
                break;
            case 52:
                base = 42;
                break;
            case 53:
                base = 18;
                break;
            case 54:
                base = 13;
                break;
            case 55:
                base = 49;
                break;
            case 56:
                base = 56;
                break;
            case 57:
                base = 50;
                break;
            case 58:
                base = 61;
                break;
            case 59:
                base = 10;
                break;
            case 60:
                base = 40;
                break;
            case 61:
                base = 51;
                break;
            case 62:
                base = 41;
                break;
            default:
                base = 43;
                break;
        }
        // Six 7-bit groups from bits 0 to 41 become keys, highest group first: keys[0] comes from
        // bits 35 to 41 and keys[5] from bits 0 to 6. Each group minus the base wraps into 0 to
        // 127; with base 15, a group of 20 gives 5 and a group of 10 gives 10 - 15 + 128 = 123.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int) (encoded >>> (7 * (5 - i)) & 127) - base;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String) cached).toCharArray();
        // Characters are XORed with the keys in turn, so key i % 6 applies to character i. A key
        // of 0 stops the loop, leaving the remaining characters as stored.
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The cached String stays in cachedValues until a resolver replaces it; that is how the
        // resolvers tell pending entries from resolved ones.
        decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Decodes the entry, then, if it is still a String, loads the class named by the decoded text
     * and caches the Class at that index. A load failure becomes a RuntimeException carrying only
     * the exception text.
     */
    private static Class loadClass(long encoded) {
        Class cls = null;
        int index = decodeEntry(encoded);
        Object cached = cachedValues[index];
        try {
            if (cached instanceof String) {
                cls = Class.forName(decodedStrings[index]);
                cachedValues[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Reached once the entry is no longer a String; an entry already holding a Field or Method
        // would fail this cast, so only class entries may be passed here.
        cls = (Class) cached;
        return cls;
    }

    /**
     * Decoded text has the form class key, char 8, field name, char 8, type key, where each key is
     * a base-36 number passed back to loadClass as an encoded value. Example: "a", char 8,
     * "count", char 8, "b" loads classes from 10 and 11 and looks for a field named count. The
     * result replaces the String in the cache, so later calls return the Field directly.
     */
    private static Field resolveField(long encoded) {
        int index = decodeEntry(encoded);
        Object cached = cachedValues[index];
        if (cached instanceof String) {
            String descriptor = decodedStrings[index];
            int sep = descriptor.indexOf(8);
            Class targetClass = loadClass(Long.parseLong(descriptor.substring(0, sep), 36));
            int sep2 = sep + 1;
            int sep3 = descriptor.indexOf(8, sep2);
            String fieldName = descriptor.substring(sep2, sep3);
            int sep4 = sep3 + 1;
            Class fieldClass = loadClass(Long.parseLong(descriptor.substring(sep4), 36));
            Class searchClass = targetClass;
            // Search order at each level: fields declared by the class, then its interfaces
            // depth-first, then its superclass, up to and including Object. The name and type must
            // both match exactly.
            while (true) {
                Field found = findDeclaredField(searchClass, fieldName, fieldClass);
                if (found != null) {
                    cachedValues[index] = found;
                    return found;
                }
                Class[] ifaces = searchClass.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field candidate = findField(ifaces[i], fieldName, fieldClass);
                        if (candidate != null) {
                            cachedValues[index] = candidate;
                            return candidate;
                        }
                    }
                }
                // Checked after searching Object itself, so a field declared on Object is still
                // found before the error is raised.
                if (searchClass.getName().equals("java.lang.Object")) {
                    StringBuffer thrown = new StringBuffer();
                    thrown.append("NoSuchFieldException in ").append(targetClass.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(thrown.toString());
                }
                searchClass = searchClass.getSuperclass();
                // An interface has no superclass, so the search continues with the class that
                // loadClass returns for this fixed encoded value.
                if (searchClass == null) {
                    searchClass = loadClass(217901823634333L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Decoded text is class key, char 8, method name, char 8, then each type key followed by char
     * 8, with the last type being the return type. Example: "a", char 8, "get", char 8, "b", char
     * 8, "c", char 8 gives one parameter of class 11 and return type 12. The resolved Method
     * replaces the cached String.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeEntry(encoded);
        Object cached = cachedValues[index];
        if (cached instanceof String) {
            String descriptor = decodedStrings[index];
            int sep = descriptor.indexOf(8);
            Class targetClass = loadClass(Long.parseLong(descriptor.substring(0, sep), 36));
            int sep2 = sep + 1;
            int sep3 = descriptor.indexOf(8, sep2);
            String methodName = descriptor.substring(sep2, sep3);
            int parts = -1;
            int posi = sep3;
            // Counts the separators after the name, one per type entry, so the descriptor needs a
            // trailing separator after the last type. In the example above parts ends at 2, which
            // gives paramCount 1.
            do {
                parts++;
                posi++;
            } while ((posi = descriptor.indexOf(8, posi)) > -1);
            int paramCount = parts - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int sep4 = sep3 + 1;
            int paramIndex = 0;
            // The last type in the descriptor is the return type, the ones before it are the parameters.
            while (paramIndex < parts) {
                // Each segment runs up to the next separator; returnType always holds the latest
                // type, so it ends as the last one.
                int sep5 = descriptor.indexOf(8, sep4);
                returnType = loadClass(Long.parseLong(descriptor.substring(sep4, sep5), 36));
                if (paramIndex < paramCount) {
                    paramTypes[paramIndex] = returnType;
                }
                paramIndex++;
                sep4 = sep5 + 1;
            }
            // First pass: methods declared by the class and its superclasses up to Object, needing
            // the exact name, return type and parameter classes.
            Class searchClass = targetClass;
            while (true) {
                Method method = findDeclaredMethod(searchClass, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    cachedValues[index] = method;
                    return method;
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                searchClass = searchClass.getSuperclass();
                // For an interface target, getSuperclass is null; the first pass stops here, and
                // the second pass starts again from targetClass.
                if (searchClass == null) {
                    searchClass = loadClass(217901823634333L);
                    break;
                }
            }
            // Second pass: for each class in the superclass chain, its interfaces are searched
            // depth-first. The first match wins, and reaching Object unmatched raises an error
            // listing the full signature.
            Class searchClass2 = targetClass;
            while (true) {
                Class[] ifaces = searchClass2.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method candidate = findMethodInInterfaces(ifaces[i], methodName, returnType, paramCount, paramTypes);
                        if (candidate != null) {
                            cachedValues[index] = candidate;
                            return candidate;
                        }
                    }
                }
                if (searchClass2.getName().equals("java.lang.Object")) {
                    StringBuffer thrown = new StringBuffer();
                    thrown.append("NoSuchMethodException in ").append(targetClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
                    int i2 = 0;
                    while (i2 < paramCount) {
                        thrown.append(paramTypes[i2].getName());
                        i2++;
                        if (i2 < paramCount) {
                            thrown.append(", ");
                        }
                    }
                    thrown.append(')');
                    throw new RuntimeException(thrown.toString());
                }
                searchClass2 = searchClass2.getSuperclass();
                if (searchClass2 == null) {
                    searchClass2 = loadClass(217901823634333L);
                }
            }
        }
        return (Method) cached;
    }

    /**
     * Creates a MutableCallSite of the requested type. Its first target collects all call
     * arguments into an Object[] and calls the invoke bootstrap with caller, site, action and type
     * bound in front. explicitCastArguments adapts that Object[]-to-Object handle to the site's
     * exact type, so the first call on the site lands in invokeBootstrap.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String action, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, caller, site, action, type);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception thrown) {
            // The message has the action and site type after a leading " : ", with the original
            // exception as its cause.
            throw new RuntimeException("" + " : " + action + " : " + type.toString(), thrown);
        }
    }

    /**
     * The last argument must be the boxed encoded long. The resolved handle becomes the site's new
     * target, so later calls go straight to the member, and this first call is completed by
     * spreading the same arguments into the handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite bootstrap, String action, MethodType type, Object[] arguments) {
        try {
            long encoded = ((Long) arguments[arguments.length - 1]).longValue();
            MethodHandle handle = resolveHandle(caller, bootstrap, action, type, encoded);
            bootstrap.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The spread includes the trailing long, which the argument inserted by resolveHandle
            // absorbs.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged, checked exceptions included, so callers see the
            // member's own exception rather than a wrapper.
            throw rethrow(thrown);
        }
    }

    /**
     * Same unchecked rethrow as LinkCell.pass; it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A HashSet, so duplicate detection depends on MethodSignature2's equals and hashCode, and
     * hasBinding visits bindings in no set order.
     */
    private final HashSet<MethodSignature2> bindings = new HashSet<>();

    /**
     * Registers eight bindings whose aliases come from the string sites, with indexes 8045 to 8064
     * in order and one shared seed. The sixth gets an empty type array, so hasBinding matches it
     * only for expressions with an empty value.
     */
    public NetworkManager() {
        register(new MethodSignature2(new String[]{lookupString0(8045, 316541862019503L), lookupString1(8046, 316541862019503L)}), Constants.firstBindingTypes);
        register(new MethodSignature2(new String[]{lookupString2(8047, 316541862019503L), lookupString3(8048, 316541862019503L), lookupString4(8049, 316541862019503L), lookupString5(8050, 316541862019503L)}), Constants.secondBindingTypes);
        register(new MethodSignature2(new String[]{lookupString6(8051, 316541862019503L), lookupString7(8052, 316541862019503L)}), Constants.thirdBindingTypes);
        register(new MethodSignature2(new String[]{lookupString8(8053, 316541862019503L), lookupString9(8054, 316541862019503L)}), Constants.fourthBindingTypes);
        register(new MethodSignature2(new String[]{lookupString10(8055, 316541862019503L), lookupString11(8056, 316541862019503L)}), Constants.fifthBindingTypes);
        register(new MethodSignature2(new String[]{lookupString12(8057, 316541862019503L), lookupString13(8058, 316541862019503L), lookupString14(8059, 316541862019503L), lookupString15(8060, 316541862019503L)}), new Class[0]);
        register(new MethodSignature2(new String[]{lookupString16(8061, 316541862019503L), lookupString17(8062, 316541862019503L)}), Constants.sixthBindingTypes);
        register(new MethodSignature2(new String[]{lookupString18(8063, 316541862019503L), lookupString19(8064, 316541862019503L)}), Constants.seventhBindingTypes);
    }

    /**
     * Sets the types before adding, so the signature is complete when it enters the set; add does
     * nothing if an equal signature is already present.
     */
    private void register(MethodSignature2 signature, Class... types) {
        signature.setTypes(types);
        bindings.add(signature);
    }

    // A name matches when it equals an alias; bindings without types need an empty value, others a type the filter accepts.
    public boolean hasBinding(String name, ValueHandle expression) {
        // filter stays null for an untyped expression, so a binding with types can never match
        // one.
        ClassFilter2 filter = null;
        if (expression.hasType()) {
            filter = expression.getType();
        }
        Iterator<MethodSignature2> iterator = bindings.iterator();
        while (iterator.hasNext()) {
            MethodSignature2 binding = iterator.next();
            for (String candidate : binding.getNames()) {
                try {
                    // Case is ignored, so "Foo" matches an alias "foo"; a name that matches no
                    // alias of any binding, or an empty set, leads to false.
                    if (candidate.equalsIgnoreCase(name)) {
                        if (binding.getTypes().length == 0) {
                            if (expression.isEmptyValue()) {
                                return true;
                            }
                            // Moves on to this binding's next alias; a typeless binding never
                            // falls through to the type check.
                            continue;
                        }
                        for (Class<?> clazz : binding.getTypes()) {
                            if (filter != null && filter.matches(clazz)) {
                                return true;
                            }
                        }
                    }
                    continue;
                }
                catch (RenderException exception) {
                    throw wrapException(exception);
                }
            }
        }
        return false;
    }

    private static RenderException wrapException(RenderException exception) {
        return exception;
    }

    /**
     * Checks the type's own declared fields, then its interfaces depth-first; the first match
     * wins, and null means none was found.
     */
    private static Field findField(Class type, String name, Class returnType) {
        Class[] interfaces;
        Field field = findDeclaredField(type, name, returnType);
        if (field != null) {
            return field;
        }
        if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field field2 = findField(interfaces[i], name, returnType);
                if (field2 == null) continue;
                return field2;
            }
        }
        return null;
    }

    /**
     * Needs the exact name and the identical field type; a subtype or supertype does not match.
     */
    private static Field findDeclaredField(Class owner, String name, Class returnType) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != returnType) continue;
            return field;
        }
        return null;
    }

    /**
     * Same depth-first order as findField, applied to methods through findDeclaredMethod.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int argc, Class[] argt) {
        Class[] interfaces;
        Method method = findDeclaredMethod(type, name, returnType, argc, argt);
        if (method != null) {
            return method;
        }
        if ((interfaces = type.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method method2 = findMethodInInterfaces(interfaces[i], name, returnType, argc, argt);
                if (method2 == null) continue;
                return method2;
            }
        }
        return null;
    }

    /**
     * Returns the first declared method with the given name, the identical return type, argc
     * parameters, and each parameter class identical to the one at the same position. The first
     * match depends on getDeclaredMethods order, which the platform does not specify.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int argc, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class<?>[] methodParams = method.getParameterTypes();
            if (methodParams.length != argc) continue;
            int j = 0;
            while (true) {
                if (j >= argc) {
                    return method;
                }
                // A single differing parameter class rejects this method, and the outer loop moves
                // to the next one.
                if (methodParams[j] != parameterTypes[j]) break;
                ++j;
            }
        }
        return null;
    }

}
