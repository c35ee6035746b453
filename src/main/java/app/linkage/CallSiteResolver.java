/*
 * Filters toolbar slots by comparing each slot model's key with a string produced through a lazily
 * linked call site, and swaps a matching slot's filter output for its status bar. The rest of the
 * class turns packed long values into classes, fields and methods. decodeSlot picks a table slot
 * from the top bits and, on first use, XORs the stored text with six keys taken from the lower
 * bits. decodeClass, decodeField and decodeMethod then parse that text, search the class hierarchy
 * and replace the table entry with the reflective result. bootstrap installs a MutableCallSite
 * whose first call reaches bootstrapInvoke, which resolves a handle, retargets the site and
 * completes the call, while CallLinkage memoises three lazily created linkage objects in an atomic
 * array.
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds the slot most recently accepted by matches so that filter can recognise it; the two static
 * tables are shared by every instance and are filled by the static initialiser.
 */
class CallSiteResolver extends Filter<ToolbarSlot> {

    /**
     * Per-slot table: a String entry marks a slot not yet resolved, and it is replaced by the
     * resolved Class, Field or Method after the first lookup so later lookups skip reflection.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Parallel to cache, it holds the decoded text for each slot; a non-null entry tells
     * decodeSlot that the slot needs no further decoding.
     */
    private static final String[] classNames = new String[5];

    static {
        // Runs before any static method can read the tables.
        CallSiteResolver.initTables();
    }

    /**
     * Scans only methods declared directly on cls and needs an exact name, an identical return
     * type and identical parameter types in order, with no widening or subtype matching; returns
     * the first match or null, and argTypes must hold at least argCount entries.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int argCount, Class[] argTypes) {
        for(Method method : cls.getDeclaredMethods()) {
            if(!method.getName().equals(name)) {
                continue;
            }
            if(!(method.getReturnType() == returnType)) {
                continue;
            }
            Class[] parameterTypes = method.getParameterTypes();
            if(parameterTypes.length != argCount) {
                continue;
            }
            boolean compatible = true;
            for(int i = 0; i < argCount; i++) {
                if(parameterTypes[i] != argTypes[i]) {
                    compatible = false;
                    break;
                }
            }
            if(compatible) {
                return method;
            }
        }
        return null;
    }

    /**
     * The slot comes from the top bits of encoding; if it still holds a String marker, the decoded
     * name in classNames is loaded with Class.forName and cached, and a failure becomes a
     * RuntimeException built from the cause's toString text.
     */
    private static Class decodeClass(long encoding) {
        int index = decodeSlot(encoding);
        Object cached = cache[index];
        try {
            if(cached instanceof String) {
                Class cls = Class.forName(classNames[index]);
                cache[index] = cls;
                return cls;
            }
        } catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        // If the slot already holds a resolved Field or Method instead of a Class, this cast
        // throws ClassCastException.
        return (Class)cached;
    }

    /**
     * Matches a field declared on cls by exact name and exact type; inherited fields are not seen
     * here.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for(Field field : cls.getDeclaredFields()) {
            if(!field.getName().equals(name)) {
                continue;
            }
            if(!(field.getType() == type)) {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * The decoded spec has three parts separated by the character with code 8: the owner class
     * encoding in base 36, the field name, and the field type encoding in base 36, each encoding
     * being passed back through decodeClass.
     */
    private static Field decodeField(long encoding) {
        int index = decodeSlot(encoding);
        Object cached = cache[index];
        if(cached instanceof String) {
            String spec = classNames[index];
            int delim = spec.indexOf(8);
            Class cls = decodeClass(Long.parseLong(spec.substring(0, delim), 36));
            delim++;
            int delim2 = spec.indexOf(8, delim);
            String name = spec.substring(delim, delim2);
            delim2++;
            Class type = decodeClass(Long.parseLong(spec.substring(delim2), 36));
            Class currentClass = cls;
            // Walks from the owner class up through its superclasses, checking each class's own
            // fields and then its interfaces recursively, so the match nearest the owner wins.
            while(true) {
                Field field = findDeclaredField(currentClass, name, type);
                if(field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = currentClass.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], name, type);
                        if(field != null) {
                            cache[index] = field;
                            return field;
                        }
                    }
                }
                // Reaching Object ends the walk; when getSuperclass gives null, as it does for an
                // interface, the walk continues from the class named by a fixed encoding.
                if(currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                if(currentClass == null) {
                    currentClass = decodeClass(228706804315757L);
                }
            }
            // Reached when nothing in the walk declares a matching field; the message names the
            // owner, the type and the field.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        }
        return (Field)cached;
    }

    /**
     * does the auxillary function of decoding the cached string the first time is used
     */
    private static int decodeSlot(long encoding) {
        // Bits 46 and above give the slot index, which must fall within the five-entry tables or
        // the array access throws.
        int index = (int)(encoding >>> 46);
        // A non-null name means this slot was decoded on an earlier call.
        if(classNames[index] != null) {
            return index;
        }
        Object cached = cache[index];
        // A slot that already holds a resolved object has nothing to decode.
        if(!(cached instanceof String)) {
            return index;
        }
        int seed = 0;
        // Six bits starting at bit 42 pick a seed from this fixed table, and the value 63 falls to
        // the default; these bits overlap the two lowest index bits.
        switch((int)((encoding >>> 42) & 0x3fL)) {
        case 0: seed = 26; break;
        case 1: seed = 63; break;
        case 2: seed = 6; break;
        case 3: seed = 40; break;
        case 4: seed = 25; break;
        case 5: seed = 37; break;
        case 6: seed = 54; break;
        case 7: seed = 47; break;
        case 8: seed = 21; break;
        case 9: seed = 45; break;
        case 10: seed = 50; break;
        case 11: seed = 0; break;
        case 12: seed = 16; break;
        case 13: seed = 39; break;
        case 14: seed = 59; break;
        case 15: seed = 55; break;
        case 16: seed = 57; break;
        case 17: seed = 42; break;
        case 18: seed = 31; break;
        case 19: seed = 58; break;
        case 20: seed = 28; break;
        case 21: seed = 24; break;
        case 22: seed = 14; break;
        case 23: seed = 17; break;
        case 24: seed = 20; break;
        case 25: seed = 33; break;
        case 26: seed = 2; break;
        case 27: seed = 48; break;
        case 28: seed = 49; break;
        case 29: seed = 23; break;
        case 30: seed = 52; break;
        case 31: seed = 29; break;
        case 32: seed = 53; break;
        case 33: seed = 13; break;
        case 34: seed = 10; break;
        case 35: seed = 12; break;
        case 36: seed = 60; break;
        case 37: seed = 34; break;
        case 38: seed = 35; break;
        case 39: seed = 43; break;
        case 40: seed = 19; break;
        case 41: seed = 46; break;
        case 42: seed = 44; break;
        case 43: seed = 56; break;
        case 44: seed = 15; break;
        case 45: seed = 7; break;
        case 46: seed = 22; break;
        case 47: seed = 8; break;
        case 48: seed = 4; break;
        case 49: seed = 1; break;
        case 50: seed = 3; break;
        case 51: seed = 61; break;
        case 52: seed = 51; break;
        case 53: seed = 27; break;
        case 54: seed = 41; break;
        case 55: seed = 62; break;
        case 56: seed = 36; break;
        case 57: seed = 11; break;
        case 58: seed = 32; break;
        case 59: seed = 18; break;
        case 60: seed = 38; break;
        case 61: seed = 9; break;
        case 62: seed = 30; break;
        default: seed = 5; break;
        };
        int keyLen = 6;
        int[] keys = new int[keyLen];
        // Six 7-bit groups from the low 42 bits, most significant first, each minus the seed
        // modulo 128, form the keys; for example a group of 10 with seed 26 gives 10 - 26 = -16,
        // which becomes 112.
        for(int i = 0; i < keyLen; i++) {
            long temp = ((encoding >>> (7 * (5 - i))) & 0x7fL);
            int key = ((int)temp) - seed;
            if(key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] value = ((String)cached).toCharArray();
        // Keys repeat cyclically over the characters, and a zero key stops the XOR, leaving the
        // remaining characters as stored.
        for(int i = 0; i < value.length; i++) {
            int key = keys[i % keys.length];
            if(key == 0) {
                break;
            }
            value[i] ^= (char)key;
        }
        // Storing the result marks the slot as decoded for later calls.
        classNames[index] = new String(value);
        return index;
    }

    /**
     * The first character of type selects the handle kind: four specific codes choose a getter,
     * setter, static getter or static setter through decodeField; otherwise decodeMethod supplies
     * the target, one code selects findVirtual, another findStatic, and any other findSpecial with
     * the declaring class as caller.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup,MutableCallSite cs,String type,MethodType mtype,long encoding) {
        MethodHandle idx = null;
        Field field = null;
        Method method = null;
        try {
            if(type.charAt(0) != 207 && type.charAt(0) != 223 && type.charAt(0) != 251 && type.charAt(0) != 36) {
                method = decodeMethod(encoding);
                Class cls = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(type.charAt(0) == 241) {
                    idx = lookup.findVirtual(cls, name, mt);
                } else if(type.charAt(0) == 98) {
                    idx = lookup.findStatic(cls, name, mt);
                } else {
                    idx = lookup.findSpecial(cls, name, mt, cls);
                }
            } else {
                field = decodeField(encoding);
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class cls2 = field.getType();
                if(type.charAt(0) == 223) {
                    idx = lookup.findGetter(cls, name, cls2);
                } else if(type.charAt(0) == 207) {
                    idx = lookup.findSetter(cls, name, cls2);
                } else if(type.charAt(0) == 251) {
                    idx = lookup.findStaticGetter(cls, name, cls2);
                } else {
                    idx = lookup.findStaticSetter(cls, name, cls2);
                }
            }
            // The site's last parameter is the long encoding, so dropping a long at that position
            // lets the resolved handle accept the site's full argument list.
            idx = MethodHandles.dropArguments(idx, mtype.parameterCount()-1, long.class);
        } catch(Exception e) {
            StringBuilder buf = new StringBuilder();
            buf.append(e.getClass().getName());
            buf.append(" : ").append((field != null) ? field.toString() : (method != null) ? method.toString() : " null ");
            buf.append(" : ").append(e.toString());
            throw new RuntimeException(buf.toString());
        }
        return idx;
    }

    /**
     * String entries mark slots for decoding on first use; slot 1 starts with a resolved class and
     * a non-null name, so decodeSlot and decodeClass return it without reflection.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    final ReflectiveInvoker3 owner;
    /**
     * Set by matches when a slot's key equals the looked-up string, and never cleared here, so it
     * keeps the last match; filter only replaces results for items that match calls have accepted
     * earlier.
     */
    ToolbarSlot matched = null;

    CallSiteResolver(ReflectiveInvoker3 owner,Class cls) {
        super(cls);
        this.owner = owner;
    }

    /**
     * Filters the item; when it equals the matched slot, the result is replaced
     * by a list holding only that slot's status bar.
     */
    @Override
    public ArrayList<Component2> filter(Component2 item) {
        // Items not of the filter's type yield null rather than an empty list.
        if(getType().isInstance(item)) {
            ArrayList<Component2> filtered = super.filter(item);
            try {
                // The replacement applies only when the superclass kept the item (non-null result)
                // and the item equals the recorded slot; the new result is a mutable one-element
                // list.
                if(filtered != null && matched != null && matched.equals(item)) {
                    filtered = new ArrayList<Component2>(Arrays.asList(new TextLabel2[] { matched.getStatusBar() }));
                }
            } catch(RenderException runtimeerror) {
                throw passThrough2(runtimeerror);
            }
            return filtered;
        }
        return null;
    }

    /**
     * Depth-first search of cls and then each superinterface recursively, in getInterfaces order;
     * superclasses are not followed here.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int argCount, Class[] argTypes) {
        Method method = findDeclaredMethod(cls, name, returnType, argCount, argTypes);
        if(method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if(interfaces != null) {
            for(int i = 0; i < interfaces.length; i++) {
                method = findMethodInHierarchy(interfaces[i], name, returnType, argCount, argTypes);
                if(method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the first invocation of a site built by bootstrap: the trailing argument is the
     * boxed long encoding, the resolved handle, cast to the site type, becomes the target so later
     * calls skip this method, and the current call finishes by spreading args into the handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup,MutableCallSite cs,String type,MethodType mtype,Object[] args) {
        try {
            long idx = ((Long)args[args.length-1]).longValue();
            MethodHandle mh = resolveHandle(lookup,cs,type,mtype,idx);
            cs.setTarget(MethodHandles.explicitCastArguments(mh,mtype));
            return mh.asSpreader(Object[].class,args.length).invoke(args);
        } catch(Throwable ex) {
            // rethrow passes any throwable through unwrapped, checked or not, because its type
            // parameter hides the checked type from the compiler.
            throw rethrow(ex);
        }
    }

    /**
     * Returns the given exception unchanged so it can be rethrown.
     */
    private static RenderException passThrough2(RenderException renderexception) {
        return renderexception;
    }

    /**
     * Spec parts are separated by code 8: the owner class, the name, one base-36 class encoding
     * per parameter, and finally the return type, with every part after the name ending in a
     * delimiter.
     */
    private static Method decodeMethod(long encoding) {
        int index = decodeSlot(encoding);
        Object cached = CallSiteResolver.cache[index];
        if(cached instanceof String) {
            String spec = classNames[index];
            int delim = spec.indexOf(8);
            Class cls = decodeClass(Long.parseLong(spec.substring(0, delim), 36));
            delim++;
            int delim2 = spec.indexOf(8, delim);
            String name = spec.substring(delim, delim2);
            // Counts the delimiters after the name; for example parts P1, P2 and R, each followed
            // by a delimiter, give delimCount 3 and argCount 2.
            int delimCount = -1;
            int delimCheck = delim2;
            do {
                delimCount++;
                delimCheck++;
                delimCheck = spec.indexOf(8, delimCheck);
            } while(delimCheck > -1);
            int argCount = delimCount - 1;
            Class[] argTypes = new Class[argCount];
            Class returnType = null;
            int startPos = delim2 + 1;
            // Each part is decoded in turn; earlier parts fill argTypes and the last one decoded
            // stays in returnType.
            for(int i = 0; i < delimCount; i++) {
                int nextDelim = spec.indexOf(8, startPos);
                returnType = decodeClass(Long.parseLong(spec.substring(startPos, nextDelim), 36));
                if(i < argCount) {
                    argTypes[i] = returnType;
                }
                startPos = nextDelim + 1;
            }
            Class currentClass = cls;
            // The first pass checks methods declared on the owner and its superclasses.
            while(true) {
                Method method = findDeclaredMethod(currentClass, name, returnType, argCount, argTypes);
                if(method != null) {
                    cache[index] = method;
                    return method;
                }
                if(currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                if(currentClass == null) {
                    decodeClass(228706804315757L);
                    break;
                }
            }
            // The second pass runs only when the first finds nothing and searches the interfaces
            // of the owner and of each superclass recursively.
            currentClass = cls;
            while(true) {
                Class[] interfaces = currentClass.getInterfaces();
                if(interfaces != null) {
                    for(int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnType, argCount, argTypes);
                        if(method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if(currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClass = currentClass.getSuperclass();
                if(currentClass == null) {
                    currentClass = decodeClass(228706804315757L);
                }
            }
            // The message lists the owner, the return type, the name and the parameter types in
            // order.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for(int i = 0; i < argCount; i++) {
                buf.append(argTypes[i].getName());
                if(i+1 < argCount) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method)cached;
    }

    /**
     * Uses the same depth-first order as findMethodInHierarchy over fields declared on cls and its
     * superinterfaces; interface fields are static constants in Java.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if(field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if(interfaces != null) {
            for(int i = 0; i < interfaces.length; i++) {
                field = findFieldInHierarchy(interfaces[i], name, type);
                if(field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Compares the slot model's key with the string lookupString returns for two fixed arguments
     * and records the slot on a match; a null model or null key throws NullPointerException.
     */
    @Override
    public boolean matches(final ToolbarSlot model) {
        try {
            if(model.getModel().getKey().equals(lookupString(10103,294779286200397L))) {
                matched = model;
                return true;
            }
        } catch(RenderException runtimeerror) {
            throw passThrough2(runtimeerror);
        }
        return false;
    }

    /**
     * The initial target collects every call argument into an Object[] and passes it, together
     * with lookup, the site, the type string and mtype, to the factory handle, whose type matches
     * bootstrapInvoke's.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String type, MethodType mtype) {
        MutableCallSite callsite = new MutableCallSite(mtype);
        try {
            MethodHandle mh = MethodHandles.insertArguments(callSiteFactory().asCollector(Object[].class,mtype.parameterCount()),0,lookup,callsite,type,mtype);
            // explicitCastArguments adapts the Object-typed collector to the exact site type, so
            // the site accepts primitive and typed arguments.
            mh = MethodHandles.explicitCastArguments(mh, mtype);
            callsite.setTarget(mh);
        } catch(Exception ex) {
            StringBuilder buf = new StringBuilder();
            buf.append("");
            buf.append(" : ").append(type);
            buf.append(" : ").append(mtype.toString());
            throw new RuntimeException(buf.toString(), ex);
        }
        return callsite;
    }

    /**
     * Callers write throw rethrow(ex) so the compiler sees a throw, but this method never returns
     * normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 once, as a call site built from stringBootstrap with type (int,long)String,
     * then invokes its target with i1 and i2; a LinkageError during linking is stored in the cell
     * and rethrown on this call and every later call.
     */
    private static String lookupString(int i1,long i2) {
        CallLinkage ll = CallLinkage.cells.get(0);
        if(ll == null) {
            try {
                ll = CallLinkage.keep(0,CallLinkage.site(stringBootstrap(),MethodHandles.lookup(),"",stringSiteType()),null);
            } catch(LinkageError lnk) {
                ll = CallLinkage.keep(0,null,lnk);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which
            // CallLinkage.site checks before the cell is filled.
            return (String)((CallSite)ll.get()).getTarget().invokeExact(i1,i2);
        } catch(Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 memoises a static handle on this class with the bootstrap signature
     * (Lookup,String,MethodType)CallSite; a lookup failure is turned into a LinkageError by
     * CallLinkage.failure and cached.
     */
    private static MethodHandle stringBootstrap() {
        CallLinkage ll = CallLinkage.cells.get(1);
        if(ll == null) {
            try {
                ll = CallLinkage.keep(1,MethodHandles.lookup().findStatic(CallSiteResolver.class,"",bootstrapType()),null);
            } catch(ReflectiveOperationException ex) {
                ll = CallLinkage.keep(1,null,CallLinkage.failure(ex));
            } catch(LinkageError lnk) {
                ll = CallLinkage.keep(1,null,lnk);
            }
        }
        return (MethodHandle)ll.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,new Class<?>[] { MethodHandles.Lookup.class,String.class,MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class,new Class<?>[] { Integer.TYPE,Long.TYPE });
    }

    /**
     * Cell 2 follows the same pattern for the handle that bootstrap uses as the first-call target,
     * typed like bootstrapInvoke.
     */
    private static MethodHandle callSiteFactory() {
        CallLinkage ll = CallLinkage.cells.get(2);
        if(ll == null) {
            try {
                ll = CallLinkage.keep(2,MethodHandles.lookup().findStatic(CallSiteResolver.class,"",callSiteFactoryType()),null);
            } catch(ReflectiveOperationException ex) {
                ll = CallLinkage.keep(2,null,CallLinkage.failure(ex));
            } catch(LinkageError lnk) {
                ll = CallLinkage.keep(2,null,lnk);
            }
        }
        return (MethodHandle)ll.get();
    }

    private static MethodType callSiteFactoryType() {
        return MethodType.methodType(Object.class,new Class<?>[] { MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class });
    }

    /**
     * Each cell holds either a linked value or the LinkageError from linking it; compareAndSet
     * lets the first stored result win and later callers adopt it, so failures stay as fixed as
     * successes.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value,LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallLinkage keep(int index,Object value,LinkageError error) {
            cells.compareAndSet(index,null,new CallLinkage(value,error));
            return cells.get(index);
        }
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals the third argument, the requested site type; Errors pass through and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle factory,Object... arguments) {
            try {
                Object out = factory.invokeWithArguments(arguments);
                if(!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)out).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch(Error err) {
                throw err;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * The factory must take a Lookup first and have at least two parameters; its result is
         * cast through an identity handle of the class given as the third argument.
         */
        static Object constant(MethodHandle factory,Object... args) {
            try {
                if(factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object out = MethodHandles.identity((Class)args[2]).invoke(factory.invokeWithArguments(args));
                return out;
            } catch(Error err) {
                throw err;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective failure to a LinkageError: the cause if it already is one, otherwise
         * an error chosen by exception type with IncompatibleClassChangeError as the default, and
         * the original is kept as the cause.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if(ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if(ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if(ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if(ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }
        /**
         * Works like rethrow and lets callers write throw CallLinkage.pass(t) for any throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T)err;
        }
    }
}
