/*
 * Builds a Gson JsonObject report from a listing's name, community, state, factor list, three
 * flags, an optional owner and a price range. Every property name comes from a key method, which
 * links its own call site once and then invokes it with an int id and a long seed. A call site
 * starts out routed to a bootstrap step: the long key passed as its last argument picks a slot in
 * a small lookup table, the slot's masked text is unmasked and parsed into class, field or method
 * references, and reflection resolves them into a direct method handle that replaces the site's
 * target. Resolved Class, Field and Method objects overwrite the string entries in the table, so
 * later lookups reuse them. CallCells keeps each linked handle, or the LinkageError raised while
 * linking, in one slot per key method.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class ReportBuilder {
    /**
     * Unmasked text for each table slot, filled lazily by decodeEntry; a non-null entry tells
     * decodeEntry that the slot needs no unmasking.
     */
    private static final String[] lookupNames;
    /**
     * Each slot holds a masked string until a resolver replaces it with the Class, Field or Method
     * it names; both arrays share indices and have five slots, so the index taken from a key must
     * be below 5.
     */
    private static final Object[] lookupCache = new Object[5];

    static {
        // Must exist before initLookupTable runs, because that method writes slot 1 of this array;
        // lookupCache is already built by its field initializer, which comes earlier in textual
        // order.
        lookupNames = new String[5];
        initLookupTable();
    }

    /**
     * Runs on a site's first invocation with all of that call's arguments collected into objects;
     * the last element must be the boxed long key, or the cast to Long fails.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType methodType, Object[] objects) {
        try {
            MethodHandle handle = resolveHandle(lookup, site, s, methodType, ((Long) objects[objects.length - 1]).longValue());
            // Installs the resolved handle so later calls skip this method; explicitCastArguments
            // adapts boxing and reference casts between the handle's exact types and the site's
            // type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // Completes this first call with the same arguments: asSpreader turns the array back
            // into positional arguments, including the trailing key, which the handle ignores.
            return handle.asSpreader(Object[].class, objects.length).invoke(objects);
        } catch (Throwable undeclared$) {
            // rethrow lets a checked Throwable from the target leave unwrapped and with its
            // original type.
            throw rethrow(undeclared$);
        }
    }

    // Unmasks the cached name at the index packed into the key; the mask bytes are taken from the key's low bits.
    private static int decodeEntry(long l) {
        // Bits 46 and up give the slot, so a key of 1L << 46 selects slot 1.
        int entryIndex = (int) (l >>> 46);
        if (lookupNames[entryIndex] != null) {
            return entryIndex;
        } else if (!(lookupCache[entryIndex] instanceof String)) {
            return entryIndex;
        } else {
            int key1;
            // Bits 42 to 47 select one of 64 fixed bases; the default arm covers selector 63, the
            // only value the cases leave out.
            switch ((int) (l >>> 42 & 63)) {
                case 0:
                    key1 = 27;
                    break;
                case 1:
                    key1 = 60;
                    break;
                case 2:
                    key1 = 30;
                    break;
                case 3:
                    key1 = 15;
                    break;
                case 4:
                    key1 = 53;
                    break;
                case 5:
                    key1 = 14;
                    break;
                case 6:
                    key1 = 44;
                    break;
                case 7:
                    key1 = 18;
                    break;
                case 8:
                    key1 = 48;
                    break;
                case 9:
                    key1 = 9;
                    break;
                case 10:
                    key1 = 58;
                    break;
                case 11:
                    key1 = 33;
                    break;
                case 12:
                    key1 = 2;
                    break;
                case 13:
                    key1 = 26;
                    break;
                case 14:
                    key1 = 11;
                    break;
                case 15:
                    key1 = 39;
                    break;
                case 16:
                    key1 = 34;
                    break;
                case 17:
                    key1 = 20;
                    break;
                case 18:
                    key1 = 51;
                    break;
                case 19:
                    key1 = 43;
                    break;
                case 20:
                    key1 = 12;
                    break;
                case 21:
                    key1 = 32;
                    break;
                case 22:
                    key1 = 21;
                    break;
                case 23:
                    key1 = 47;
                    break;
                case 24:
                    key1 = 0;
                    break;
                case 25:
                    key1 = 63;
                    break;
                case 26:
                    key1 = 52;
                    break;
                case 27:
                    key1 = 25;
                    break;
                case 28:
                    key1 = 49;
                    break;
                case 29:
                    key1 = 10;
                    break;
                case 30:
                    key1 = 61;
                    break;
                case 31:
                    key1 = 62;
                    break;
                case 32:
                    key1 = 56;
                    break;
                case 33:
                    key1 = 54;
                    break;
                case 34:
                    key1 = 38;
                    break;
                case 35:
                    key1 = 28;
                    break;
                case 36:
                    key1 = 50;
                    break;
                case 37:
                    key1 = 40;
                    break;
                case 38:
                    key1 = 35;
                    break;
                case 39:
                    key1 = 41;
                    break;
                case 40:
                    key1 = 17;
                    break;
                case 41:
                    key1 = 4;
                    break;
                case 42:
                    key1 = 29;
                    break;
                case 43:
                    key1 = 24;
                    break;
                case 44:
                    key1 = 16;
                    break;
                case 45:
                    key1 = 22;
                    break;
                case 46:
                    key1 = 3;
                    break;
                case 47:
                    key1 = 31;
                    break;
                case 48:
                    key1 = 59;
                    break;
                case 49:
                    key1 = 7;
                    break;
                case 50:
                    key1 = 8;
                    break;
                case 51:
                    key1 = 46;
                    break;
                case 52:
                    key1 = 42;
                    break;
                case 53:
                    key1 = 5;
                    break;
                case 54:
                    key1 = 6;
                    break;
                case 55:
                    key1 = 55;
                    break;
                case 56:
                    key1 = 37;
                    break;
                case 57:
                    key1 = 23;
                    break;
                case 58:
                    key1 = 45;
                    break;
                case 59:
                    key1 = 13;
                    break;
                case 60:
                    key1 = 36;
                    break;
                case 61:
                    key1 = 19;
                    break;
                case 62:
                    key1 = 1;
                    break;
                default:
                    key1 = 57;
            }

            int base = key1;
            int[] keys = new int[6];

            for (int k = 0; k < 6; k++) {
                // Each key is a seven-bit group of the key minus the base, wrapped into 0 to 127;
                // k = 0 reads bits 35 to 41 and k = 5 reads bits 0 to 6. With a group of 10 and a
                // base of 30 the key is 10 - 30 + 128 = 108, and a group equal to the base gives
                // 0.
                int sw = (int) (l >>> 7 * (5 - k) & 127) - base;
                if (sw < 0) {
                    sw += 128;
                }

                keys[k] = sw;
            }

            char[] chars = ((String) lookupCache[entryIndex]).toCharArray();

            // Keys repeat every six characters, and a zero key ends the pass, leaving the rest as
            // stored: if keys[2] is 0, only characters 0 and 1 change.
            for (int c = 0; c < chars.length; c++) {
                int key = keys[c % keys.length];
                if (key == 0) {
                    break;
                }

                chars[c] ^= key;
            }

            // Stored so later calls return at the first check; lookupCache keeps the masked string
            // until a resolver replaces it.
            lookupNames[entryIndex] = new String(chars);
            return entryIndex;
        }
    }

    /**
     * Returns the class for a key, loading it by its unmasked name on first use and caching the
     * Class in place of the string; the key must point at a class slot, because a Field or Method
     * entry fails the final cast.
     */
    private static Class resolveClass(long l) {
        Object ref = null;

        int index = decodeEntry(l);
        Object entry = lookupCache[index];

        try {
            if (entry instanceof String) {
                // Class.forName(String) loads through this class's loader and initializes the
                // class it finds.
                Class resolved = Class.forName(lookupNames[index]);
                lookupCache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Only the exception's text survives; the original cause and stack trace are not
            // attached.
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    /**
     * Matching is exact: the name is compared by equality, and the return type and each parameter
     * type by identity, so a subtype or a boxed type never matches. paramTypes must hold at least
     * paramCount entries. Returns the first match that getDeclaredMethods yields, or null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int j = 0;
                    while (true) {
                        if (j >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[j] != paramTypes[j]) {
                            break;
                        }
                        j++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first: the owner's declared methods first, then each interface in declaration order
     * together with its superinterfaces before the next one; superclasses are not followed here.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method result = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);

        if (result != null) {
            return result;
        }

        Class[] arrInterfaces = owner.getInterfaces();
        if (arrInterfaces != null) {
            for (int n = 0; n < arrInterfaces.length; n++) {
                result = findMethodInHierarchy(arrInterfaces[n], name, returnType, paramCount, paramTypes);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Returns a site whose calls go through bootstrapCallSite until that method relinks the site
     * to the resolved handle.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String s, MethodType methodType) {
        MutableCallSite cs = new MutableCallSite(methodType);

        try {
            // asCollector packs every argument of the site's type into one Object[], matching the
            // last parameter of bootstrapType.
            MethodHandle bootstrap = bootstrapHandle().asCollector(
                    Object[].class, methodType.parameterCount()
            );
            // Prebinds the lookup, this very site, the site name and its type, so the bootstrap
            // step can relink the same site it was called from.
            MethodHandle target = MethodHandles.insertArguments(
                    bootstrap, 0, lookup, cs, s, methodType
            );

            // The bootstrap returns Object; this cast adapts it to the site's return type, for
            // example String for stringType, so the site accepts invokeExact.
            target = MethodHandles.explicitCastArguments(target, methodType);
            cs.setTarget(target);

            return cs;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(s).append(" : ").append(methodType.toString());
            // The message joins the site name and type, and the cause is kept.
            throw new RuntimeException(sb.toString(), e);
        }
    }

    /**
     * Returns the first declared field whose name is equal and whose type is identical, or null.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Uses the same depth-first order as findMethodInHierarchy: the owner, then each interface
     * with its superinterfaces.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field result = findDeclaredField(owner, name, type);

        if (result != null) {
            return result;
        }

        Class[] arrInterfaces = owner.getInterfaces();
        if (arrInterfaces != null) {
            for (int n = 0; n < arrInterfaces.length; n++) {
                result = findFieldInHierarchy(arrInterfaces[n], name, type);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * The unmasked record holds the owner class key, the field name and the field type key,
     * separated by char 8, with both keys written in base 36, so key text "1a" parses to 46. The
     * Field found replaces the string in the cache.
     */
    private static Field resolveField(long l) {
        int index = decodeEntry(l);
        Object entry = lookupCache[index];

        if (entry instanceof String) {
            String info = lookupNames[index];
            // A record without a separator gives -1 here, and the substring call then throws.
            int i = info.indexOf(8);
            Class owner = resolveClass(Long.parseLong(info.substring(0, i), 36));

            int j = info.indexOf(8, i + 1);
            String name = info.substring(i + 1, j);
            Class type = resolveClass(Long.parseLong(info.substring(j + 1), 36));

            // Search order per class: declared fields, then its interfaces, then its superclass,
            // ending after java.lang.Object, so a match lower in the hierarchy wins over one
            // further up.
            Class curr = owner;

            while (true) {
                Field found = findDeclaredField(curr, name, type);

                if (found != null) {
                    lookupCache[index] = found;
                    return found;
                }

                Class[] arrInterfaces = curr.getInterfaces();
                if (arrInterfaces != null) {
                    for (int n = 0; n < arrInterfaces.length; n++) {
                        found = findFieldInHierarchy(arrInterfaces[n], name, type);
                        if (found != null) {
                            lookupCache[index] = found;
                            return found;
                        }
                    }
                }

                if (curr.getName().equals("java.lang.Object")) {
                    break;
                }

                curr = curr.getSuperclass();

                // A null superclass, as for an interface or primitive owner, continues with the
                // class resolved from a fixed key instead of ending the walk.
                if (curr == null) {
                    curr = resolveClass(226731511899971L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            // Reached only after java.lang.Object has been searched; the message lists owner, type
            // and name.
            throw new RuntimeException(sb.toString());
        } else {
            return (Field) entry;
        }
    }

    // The first character of the site name selects field getter/setter or virtual/static/special method access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String s, MethodType methodType, long l) {
        // Read outside the try, so a failure here is not wrapped into the message built below.
        char opcode = s.charAt(0);
        Field field = null;
        Object result = null;

        try {
            MethodHandle bootstrap;

            // Codes 219 and 226 give the instance getter and setter, and 120 and 220 the static
            // getter and setter; any other code resolves a method, with 224 virtual, 192 static
            // and every remaining code special.
            if (opcode == 219 || opcode == 226 || opcode == 120 || opcode == 220) {
                // Resolving reflectively first fixes the exact declaring class and type, which the
                // Lookup find methods need.
                field = resolveField(l);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();

                if (opcode == 219) {
                    bootstrap = lookup.findGetter(owner, name, type);
                } else if (opcode == 226) {
                    bootstrap = lookup.findSetter(owner, name, type);
                } else if (opcode == 120) {
                    bootstrap = lookup.findStaticGetter(owner, name, type);
                } else {
                    bootstrap = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                result = resolveMethod(l);
                Class owner = ((Method) result).getDeclaringClass();
                String name = ((Method) result).getName();
                MethodType type = MethodType.methodType(((Method) result).getReturnType(), ((Method) result).getParameterTypes());

                if (opcode == 224) {
                    bootstrap = lookup.findVirtual(owner, name, type);
                } else if (opcode == 192) {
                    bootstrap = lookup.findStatic(owner, name, type);
                } else {
                    // findSpecial is given owner as the special caller, which Lookup accepts only
                    // when the lookup has private access to that class; otherwise the exception is
                    // wrapped below.
                    bootstrap = lookup.findSpecial(owner, name, type, owner);
                }
            }

            int pc = methodType.parameterCount();
            // The site passes the long key as its last argument, so an ignored long parameter is
            // added at that position to match the site's arity: a static (int)String target
            // becomes (int,long)String.
            MethodHandle restricted = MethodHandles.dropArguments(bootstrap, pc - 1, new Class[]{Long.TYPE});
            return restricted;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();

            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (result != null ? result.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());

            // The message names the exception class, the member resolved so far or " null ", and
            // the exception text; the cause is not attached.
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The record holds the owner key, the method name, then type keys that each end with char 8,
     * parameters first and the return type last; three type keys after the name give two
     * parameters and a return type. The Method found replaces the string in the cache.
     */
    private static Method resolveMethod(long l) {
        int index = decodeEntry(l);
        Object entry = lookupCache[index];

        if (entry instanceof String) {
            String info = lookupNames[index];

            int i = info.indexOf(8);
            Class owner = resolveClass(Long.parseLong(info.substring(0, i), 36));

            int j = info.indexOf(8, i + 1);
            String name = info.substring(i + 1, j);

            int k;
            int numParts = -1;
            int m = j;
            // Counts the separators after the end of the name; with three terminated type keys,
            // numParts becomes 3.
            do {
                numParts++;
                m++;
            } while ((m = info.indexOf(8, m)) > -1);

            // At least one type key is required: with none, paramCount is -1 and allocating the
            // array throws NegativeArraySizeException.
            int paramCount = numParts - 1;
            Class[] paramTypes = new Class[paramCount];

            Class ret = null;
            int pos = j + 1;

            // Every type key must be followed by char 8, since a missing final terminator makes
            // indexOf return -1 and substring throw; the key parsed last stays in ret as the
            // return type.
            for (int idx = 0; idx < numParts; ++idx) {
                k = info.indexOf(8, pos);
                ret = resolveClass(Long.parseLong(info.substring(pos, k), 36));

                if (idx < paramCount) {
                    paramTypes[idx] = ret;
                }

                pos = k + 1;
            }

            Method resolved;
            Class curr = owner;

            // First pass: declared methods of the owner and each superclass, so a superclass
            // method is preferred over any method found through an interface.
            do {
                resolved = findDeclaredMethod(curr, name, ret, paramCount, paramTypes);
                if (resolved != null) {
                    lookupCache[index] = resolved;
                    return resolved;
                }

                if (curr.getName().equals("java.lang.Object")) {
                    break;
                }

                curr = curr.getSuperclass();

                // When the chain reaches a null superclass, as for an interface owner, the class
                // is resolved from the fixed key and the first pass ends.
                if (curr == null) {
                    resolveClass(226731511899971L);
                    break;
                }
            } while (true);

            // Second pass: the interfaces of each class in the chain, each searched depth-first,
            // so interface methods are reached only after the whole superclass chain has missed.
            curr = owner;
            do {
                Class[] arrInterfaces = curr.getInterfaces();
                if (arrInterfaces != null) {
                    for (int n = 0; n < arrInterfaces.length; n++) {
                        resolved = findMethodInHierarchy(arrInterfaces[n], name, ret, paramCount, paramTypes);
                        if (resolved != null) {
                            lookupCache[index] = resolved;
                            return resolved;
                        }
                    }
                }

                if (curr.getName().equals("java.lang.Object")) {
                    break;
                }

                curr = curr.getSuperclass();

                if (curr == null) {
                    curr = resolveClass(226731511899971L);
                }
            } while (true);

            StringBuffer sb = new StringBuffer();
            // ret is set by the parse loop above; the message spells out the full signature that
            // was searched for.
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
            k = 0;

            while (k < paramCount) {
                sb.append(paramTypes[k].getName());
                if (++k < paramCount) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        }

        return (Method) entry;
    }

    /**
     * Slot 1 starts pre-resolved to the int primitive type, with its name preset, so decodeEntry
     * and resolveClass return it without unmasking or loading; slots 0, 2, 3 and 4 start as
     * strings.
     */
    private static void initLookupTable() {
        lookupCache[0] = "";
        lookupCache[1] = Integer.TYPE;

        lookupNames[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    /**
     * Returns a new JsonObject on every call; properties are added in a fixed order with names
     * from the key methods, each of which links its call site on first use.
     */
    public static JsonObject buildReport(String name, String community, String state, List<String> factors, boolean isReal, boolean skipVerify, boolean hasLandmark, @Nullable UUID owner, JsonObject priceRange) {
        JsonArray factorArray = new JsonArray();
        // Keeps the list order; a null factors list throws NullPointerException from the loop.
        for (String factor : factors) {
            factorArray.add(new JsonPrimitive(factor));
        }

        JsonObject report = new JsonObject();

        try {
            // If two key methods returned the same name, the later value would replace the earlier
            // one in the JsonObject.
            report.addProperty(nameKey(5875, 332319123529832L), name);
            report.addProperty(communityKey(5876, 332319123529832L), community);
            report.addProperty(stateKey(5877, 332319123529832L), state);
            report.add(factorsKey(5878, 332319123529832L), factorArray);
            report.addProperty(isRealKey(5879, 332319123529832L), isReal);
            report.addProperty(skipVerifyKey(5880, 332319123529832L), skipVerify);
            report.addProperty(hasLandmarkKey(5881, 332319123529832L), hasLandmark);
            // A missing owner is passed on as a null value instead of being omitted.
            report.addProperty(ownerKey(5882, 332319123529832L), owner != null ? owner.toString() : null);
        } catch (RenderException e) {
            // identity returns the same exception, so the RenderException is rethrown unchanged.
            throw identity(e);
        }
        // Added outside the try; the given priceRange object is attached as is.
        report.add(priceRangeKey(5883, 332319123529832L), priceRange);

        return report;
    }

    /**
     * Uses CallCells slot 1: the site is linked once through linkHandle and checked against
     * stringType, then invokeExact needs the exact (int,long)String shape, which the String cast
     * and the argument types supply.
     */
    private static String nameKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(1);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        1, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                // Stores the LinkageError so every later call rethrows it without trying to link
                // again.
                cells = CallCells.keep(1, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Returns the shared linker handle from slot 2: a static method of this class looked up by the
     * name literal with linkType; reflective failures become LinkageErrors through failure.
     */
    private static MethodHandle linkHandle() {
        CallCells cells = CallCells.cells.get(2);
        if (cells == null) {
            try {
                cells = CallCells.keep(2, MethodHandles.lookup().findStatic(ReportBuilder.class, "", linkType()), null);
            } catch (ReflectiveOperationException e) {
                cells = CallCells.keep(2, null, CallCells.failure(e));
            } catch (LinkageError e) {
                cells = CallCells.keep(2, null, e);
            }
        }
        return (MethodHandle) cells.get();
    }

    /**
     * Same parameter list and return type as createCallSite.
     */
    private static MethodType linkType() {
        Class[] parameters = {
                MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The (int,long)String shape shared by every key method; CallCells.site checks the linked
     * target against it.
     */
    private static MethodType stringType() {
        Class[] parameters = {
                int.class, long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and invocation as nameKey, using its own slot 3, so each key method's site is
     * linked and cached independently.
     */
    private static String communityKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(3);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        3, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cells = CallCells.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Same pattern, slot 4.
     */
    private static String stateKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(4);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        4, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cells = CallCells.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Same pattern, slot 5.
     */
    private static String factorsKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(5);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        5, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cells = CallCells.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Same pattern, slot 6.
     */
    private static String isRealKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(6);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        6, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cells = CallCells.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Same pattern, slot 7.
     */
    private static String skipVerifyKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(7);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        7, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cells = CallCells.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Same pattern, slot 8.
     */
    private static String hasLandmarkKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(8);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        8, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cells = CallCells.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Same pattern, slot 9.
     */
    private static String ownerKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(9);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        9, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cells = CallCells.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Same pattern, slot 10.
     */
    private static String priceRangeKey(int id, long seed) {
        CallCells cells = CallCells.cells.get(10);
        if (cells == null) {
            try {
                cells = CallCells.keep(
                        10, CallCells.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cells = CallCells.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallCells.pass(t);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static RenderException identity(RenderException t) { return t; }

    /**
     * Erasure makes the cast unchecked, so any Throwable, checked or not, is thrown as is; the
     * RuntimeException return type only lets callers write throw, and the method never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Returns the bootstrap handle from slot 0, looked up as a static method of this class with
     * bootstrapType; failures are cached the same way as in linkHandle.
     */
    private static MethodHandle bootstrapHandle() {
        CallCells cells = CallCells.cells.get(0);
        if (cells == null) {
            try {
                cells = CallCells.keep(0, MethodHandles.lookup().findStatic(ReportBuilder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cells = CallCells.keep(0, null, CallCells.failure(e));
            } catch (LinkageError e) {
                cells = CallCells.keep(0, null, e);
            }
        }
        return (MethodHandle) cells.get();
    }

    /**
     * Same parameter list as bootstrapCallSite, with an Object return.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = {
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds the result of a one-time lookup: in every use here, exactly one of value and error is
     * set.
     */
    private static final class CallCells {
        /**
         * Eleven slots: 0 for the bootstrap handle, 2 for the linker handle, and 1 and 3 to 10 for
         * one key method each.
         */
        static final AtomicReferenceArray<CallCells> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored, so in a race every thread ends up using the
         * same value or error, and a losing thread's new cell is dropped.
         */
        static CallCells keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new CallCells(value, error));
            return cells.get(n);
        }

        /**
         * A stored error is rethrown on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the linker with (lookup, name, type) and checks that it returned a CallSite whose
         * target type equals args[2]; Errors pass through as is, and any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            Object obj;
            try {
                obj = handle.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) obj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return obj;
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup; the result goes
         * through an identity handle of class args[2], which casts it, and a failed cast becomes a
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            Object obj;
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    obj = MethodHandles.identity((Class) args[2]).invoke((Object) handle.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return obj;
        }

        /**
         * Reuses a LinkageError cause as is; otherwise it picks a LinkageError subclass by
         * exception type, where later checks override earlier ones and
         * IncompatibleClassChangeError is the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError ret;
            if (e.getCause() instanceof LinkageError) {
                ret = (LinkageError) e.getCause();
            } else {
                ret = new IncompatibleClassChangeError(e.getMessage());

                if (e instanceof IllegalAccessException) {
                    ret = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    ret = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    ret = new NoSuchFieldError(e.getMessage());
                }

                // The cause is the original cause when there is one, otherwise the exception
                // itself.
                ret.initCause(e.getCause() != null ? e.getCause() : e);
            }
            return ret;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, for use by the key methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
