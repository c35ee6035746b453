/*
 * Shows a session's report as a hidden list of label rows beside a progress track, and rebuilds
 * both when the session's timestamp changes while that session is the current profile. The style
 * class names come from linkedString and linkedStringAlt. These lazily build call sites through a
 * static handle whose type matches bootstrap's. Sites built by bootstrap defer their first call to
 * bootstrapWithArgs, which reads a trailing long key, resolves a field or method reflectively,
 * relinks the site to it and invokes it. Resolution decodes text held in nameCache, parses it into
 * owner, name and types, and caches the result in resolvedCache; CallLinkage holds each lazily
 * built handle or site, or its build error, once per slot.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class WorldView extends Accumulator
{
    /**
     * Per slot, either the still-encoded text or, after resolution, the Class, Method or Field it
     * names; a String here means the slot is not yet resolved.
     */
    private static final Object[] resolvedCache = new java.lang.Object[5];
    /**
     * Decoded text per slot; a non-null entry makes decodeName return at once, so each slot is
     * decoded at most once.
     */
    private static final String[] nameCache = new java.lang.String[5];

    /**
     * Runs before any instance exists, so the tables are filled before the constructor's
     * linkedString calls need them.
     */
    static
    {
        initTables();
    }

    private final ShadowPainter view;
    private final Profile2 session;
    private final ProgressTrack routeTracker;
    private long lastStamp = -1L;

    public WorldView(Profile2 session, double width, double height)
    {
        // The superclass gets only the width; the height goes to the view alone.
        super(width);
        this.session = session;
        this.setFocusable(false);
        // The class name is fetched through a lazily linked call site, so the first construction
        // also pays for building that site.
        this.getStyle().addClass(linkedString(4410, 304568592085850L));

        this.view = new ShadowPainter(width, height);
        this.view.getStyle().addClass(linkedStringAlt(4411, 304568592085850L));

        // The view starts hidden; its minimum width is pinned to its preferred width so layout
        // cannot shrink it.
        this.view.getStyle().setVisible(false);
        this.view.setMinimumWidth(this.view.getPreferredWidth());
        this.view.setFocusable(false);
        this.view.setAnchor(Anchor.OUTSIDE);

        // The tracker is added before the view, so it comes first in the child order.
        this.routeTracker = new ProgressTrack(null, width, false);
        this.addChild(this.routeTracker, new Object[0]);
        this.addChild(this.view, new Object[0]);
        // Rebuilt once here, and then lastStamp is set from the session, so the first update()
        // does not rebuild again unless the timestamp has moved since.
        this.rebuildRoute();
        this.lastStamp = session.getTimestamp();
    }

    /**
     * Refills the view with one LabelRow per entry of a freshly built report and hands that report
     * to the tracker. With no report, the view is left empty and the tracker gets null.
     */
    private void rebuildRoute()
    {
        // Clearing comes first so stale rows never survive, even when the report below is null.
        this.view.clearRows();
        JsonFieldReport report = this.session.buildPanel(false);

        if (report != null)
        {
            List rows = new ArrayList();
            // Entries come in getSortedEntries order, so row order follows that sort; each row is
            // built with a fixed 105.0 passed as its first argument.
            for (JsonOverrideSet entry : report.getSortedEntries(false))
            {
                rows.add(new LabelRow(105.0, this.session, report, entry));
            }

            // The list is raw, so toArray needs the LabelRow[] argument to give a typed array;
            // array covariance lets it be cast to Component2[].
            this.view.setRows(((Component2[])rows.toArray(new LabelRow[0])));
            this.routeTracker.setReport(report);
        }
        else
        {
            this.routeTracker.setReport((JsonFieldReport)null);
        }
    }

    @Override
    public void update()
    {
        try
        {
            if (!this.session.equals(AppController.current.getProfiles().getCurrent()))
            {
                return;
            }
        }
        catch (RenderException e)
        {
            // passThrough returns its argument unchanged, so this rethrows the same
            // RenderException.
            throw passThrough(e);
        }
        long stamp = this.session.getTimestamp();

        try
        {
            if (stamp != this.lastStamp)
            {
                // The stamp is stored before the rebuild, so if the rebuild throws, the next
                // update will not retry it for the same stamp.
                this.lastStamp = stamp;
                this.rebuildRoute();
            }
            return;
        }
        catch (RenderException e)
        {
            throw passThrough(e);
        }
    }

    // Resolves the member named by the key and returns a handle to it, with the trailing key argument dropped.
    private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String name, java.lang.invoke.MethodType type, long key) {
        // The first character of the call-site name selects the lookup: code 211 an instance
        // getter, 222 an instance setter, 67 a static getter, 229 a static setter, 170 a virtual
        // method, 119 a static method, and any other code findSpecial with the owner as caller.
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle;
        try {
            if (kind == 211 || kind == 222 || kind == 67 || kind == 229) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 211) {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 222) {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 67) {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 170) {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == 119) {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // The call-site type carries the long key as its last parameter, so it is dropped here
            // to let the member's handle accept and ignore it.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Reports the exception class and, when known, the field or method being linked.
            throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString());
        }
    }

    private static void initTables(){
        // Slot 1 is preset to int.class with its name already filled in, so decodeName skips it
        // and resolveClass returns the primitive class without calling Class.forName.
        resolvedCache[0x0] = "";
        resolvedCache[0x1] = int.class;
        nameCache[0x1] = "java/lang/Integer";
        resolvedCache[0x2] = "";
        resolvedCache[0x3] = "";
        resolvedCache[0x4] = "";
    }

    // Decodes the name stored in the slot selected by the key and returns the slot index.
    private static int decodeName(long raw){
        // Bits 46 and up pick the slot, so this value must be below the table length of 5.
        int pos = (int)(raw >>> 46);
        if (nameCache[pos]!=null) return pos;
        Object slot = resolvedCache[pos];
        if (!(slot instanceof String)) return pos;
        // Six bits starting at bit 42 choose a base from the table below; any value not listed
        // falls to the default.
        int key = (int)((raw >>> 42) & 0x3fL);
        int base;
        switch(key){
            case 0x0: base = 0x0f; break;
            case 0x1: base = 0x11; break;
            case 0x2: base = 0x31; break;
            case 0x3: base = 0x29; break;
            case 0x4: base = 0x01; break;
            case 0x5: base = 0x16; break;
            case 0x6: base = 0x20; break;
            case 0x7: base = 0x3a; break;
            case 0x8: base = 0x2c; break;
            case 0x9: base = 0x27; break;
            case 0xa: base = 0x3f; break;
            case 0xb: base = 0x03; break;
            case 0xc: base = 0x02; break;
            case 0xd: base = 0x09; break;
            case 0xe: base = 0x05; break;
            case 0xf: base = 0x39; break;
            case 0x10: base = 0x26; break;
            case 0x11: base = 0x19; break;
            case 0x12: base = 0x3e; break;
            case 0x13: base = 0x37; break;
            case 0x14: base = 0x38; break;
            case 0x15: base = 0x36; break;
            case 0x16: base = 0x1b; break;
            case 0x17: base = 0x3d; break;
            case 0x18: base = 0x28; break;
            case 0x19: base = 0x1c; break;
            case 0x1a: base = 0x30; break;
            case 0x1b: base = 0x0a; break;
            case 0x1c: base = 0x1f; break;
            case 0x1d: base = 0x1d; break;
            case 0x1e: base = 0x0d; break;
            case 0x1f: base = 0x25; break;
            case 0x20: base = 0x14; break;
            case 0x21: base = 0x22; break;
            case 0x22: base = 0x21; break;
            case 0x23: base = 0x23; break;
            case 0x24: base = 0x12; break;
            case 0x25: base = 0x04; break;
            case 0x26: base = 0x3c; break;
            case 0x27: base = 0x00; break;
            case 0x28: base = 0x3b; break;
            case 0x29: base = 0x33; break;
            case 0x2a: base = 0x06; break;
            case 0x2b: base = 0x2a; break;
            case 0x2c: base = 0x15; break;
            case 0x2d: base = 0x2e; break;
            case 0x2e: base = 0x34; break;
            case 0x2f: base = 0x18; break;
            case 0x30: base = 0x0e; break;
            case 0x31: base = 0x2b; break;
            case 0x32: base = 0x1e; break;
            case 0x33: base = 0x17; break;
            case 0x34: base = 0x24; break;
            case 0x35: base = 0x2d; break;
            case 0x36: base = 0x35; break;
            case 0x37: base = 0x0c; break;
            case 0x38: base = 0x13; break;
            case 0x39: base = 0x32; break;
            case 0x3a: base = 0x0b; break;
            case 0x3b: base = 0x1a; break;
            case 0x3c: base = 0x10; break;
            case 0x3d: base = 0x07; break;
            case 0x3e: base = 0x08; break;
            default: base = 0x2f;
        }
        // Bits 0 to 41 are read as six 7-bit groups, highest first; each group minus the base,
        // wrapped into 0..127, becomes one key entry. For example, group 0x10 with base 0x20 gives
        // -16, then 112.
        int[] k = new int[0x6];
        int sh = 5;
        int idx = 0;
        while(sh>-1){
            long mask = 0x7fL;
            int v = (int)((raw >>> (7*sh)) & mask) - base;
            if (v<0) v+=128;
            k[idx++] = v;
            sh--;
        }
        char[] chars = ((String)slot).toCharArray();
        // Characters are XORed with the key entries in a cycle of six; a zero entry ends the loop
        // and leaves the remaining characters as they were.
        for(idx=0;idx<chars.length;idx++){
            int v = k[idx%k.length];
            if (v==0) break;
            chars[idx] ^= v;
        }
        // The decoded text is cached, while resolvedCache keeps its string until a resolver
        // replaces it with a member.
        nameCache[pos] = new String(chars);
        return pos;
    }

    /**
     * Builds a mutable call site whose first target gathers all call arguments into an Object[]
     * and passes them, behind the bound lookup, site, name and type, to the handle from
     * bootstrapHandle. explicitCastArguments fits that handle to the call-site type.
     */
    private static java.lang.invoke.CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type){
        java.lang.invoke.MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle resolver = bootstrapHandle();
            resolver = resolver.asCollector(Object[].class, type.parameterCount());
            resolver = MethodHandles.insertArguments(resolver, 0, lookup, site, name, type);
            resolver = MethodHandles.explicitCastArguments(resolver, type);
            site.setTarget(resolver);
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
        return site;
    }

    /**
     * The first call through a site arrives here: it resolves the member from the trailing key and
     * retargets the site, so later calls go straight to the member. It then invokes the member
     * once with these arguments, key included, since the resolved handle discards the key.
     */
    private static Object bootstrapWithArgs(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String name, java.lang.invoke.MethodType type, Object[] args){
        try {
            long key = ((Long)args[args.length-1]).longValue();
            MethodHandle target = resolveHandle(lookup, site, name, type, key);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            Object res = target.asSpreader(Object[].class, args.length).invoke(args);
            return res;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Generic erasure lets a checked Throwable escape without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static RenderException passThrough(RenderException e){
         return e;
    }

    /**
     * Slot 0 of CallLinkage holds the handle, or the linkage error from looking it up; each later
     * call returns or rethrows that stored outcome.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle(){
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell==null){
            try {
                MethodHandle ref = MethodHandles.lookup().findStatic(WorldView.class,"",bootstrapType());
                cell = CallLinkage.keep(0,ref,null);
            } catch (java.lang.ReflectiveOperationException e) {
                cell = CallLinkage.keep(0,null,CallLinkage.failure(e));
            } catch (java.lang.LinkageError e) {
                cell = CallLinkage.keep(0,null,e);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches the parameter list of bootstrapWithArgs: lookup, site, name, type and argument
     * array, returning Object.
     */
    private static java.lang.invoke.MethodType bootstrapType(){
        Class[] p;
        p = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};

        return MethodType.methodType(Object.class, p);
    }

    private static String linkedString(int a, long b){
        // Slot 1 holds this method's own call site, built on first use; invokeExact below needs a
        // target typed exactly (int,long)String, which CallLinkage.site checks.
        CallLinkage var = CallLinkage.cells.get(1);
        if(var==null){
            try {
                MethodHandle ref = linkedStringHandle();
                CallSite site = (CallSite)CallLinkage.site(ref, MethodHandles.lookup(), "", linkedStringType());
                var=CallLinkage.keep(1, site, null);
            } catch (java.lang.LinkageError e) {
                var=CallLinkage.keep(1, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite)var.get()).getTarget();
            return (String)mh.invokeExact(a, b);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle linkedStringHandle(){
        // Slot 2 holds the bootstrap handle shared by linkedString and linkedStringAlt.
        CallLinkage cell = CallLinkage.cells.get(2);
        if(cell==null){
            try {
                MethodHandle mh = java.lang.invoke.MethodHandles.lookup().findStatic(WorldView.class, "", linkedStringBootstrapType());
                cell=CallLinkage.keep(2, mh, null);
            } catch (java.lang.ReflectiveOperationException e) {
                cell=CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (java.lang.LinkageError e) {
                cell=CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches bootstrap's signature: lookup, name and type, returning a CallSite.
     */
    private static java.lang.invoke.MethodType linkedStringBootstrapType(){
        Class[] p;
        p = new Class[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};

        return MethodType.methodType(CallSite.class, p);
    }

    private static java.lang.invoke.MethodType linkedStringType(){
        Class[] p;
        p = new Class[] {int.class, long.class};

        return MethodType.methodType(String.class, p);
    }

    private static String linkedStringAlt(int a, long b){
        // Works like linkedString but keeps its own call site in slot 3, so the two never share a
        // site.
        CallLinkage cell = CallLinkage.cells.get(3);
        if (cell == null) {
            try {
                MethodHandle ref = linkedStringHandle();
                CallSite site = (CallSite)CallLinkage.site(ref, MethodHandles.lookup(), "", linkedStringType());
                cell = CallLinkage.keep(3, site, null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(3, null, e);
            }
        }
        try {
            MethodHandle mh = ((CallSite)cell.get()).getTarget();
            return (String)mh.invokeExact(a, b);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    /**
     * Only fields declared directly on the type are checked; both name and exact type must match,
     * and the first hit in declaration order wins.
     */
    private static Field scanField(Class ownerType,String name,Class fieldType){
        Field[] list = ownerType.getDeclaredFields();
        for(int i=0;i<list.length;i++){
            Field candidate = list[i];
            if (!candidate.getName().equals(name)) continue;
            if (candidate.getType()!=fieldType) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Searches the type, then each of its interfaces depth first, and returns the first match or
     * null.
     */
    private static Field findField(Class ownerType,String name,Class fieldType){
        Field candidate = scanField(ownerType,name,fieldType);
        if (candidate!=null) return candidate;
        Class[] ifaces = ownerType.getInterfaces();
        if (ifaces!=null){
            for(int i=0;i<ifaces.length;i++){
                Field nested = findField(ifaces[i],name,fieldType);
                if (nested!=null) return nested;
            }
        }
        return null;
    }

    /**
     * Needs an exact match on name, return type and every parameter type; subtypes do not match.
     */
    private static Method scanMethod(Class ownerType,String name,Class returnType,int expectedCount,Class[] paramTypes){
        Method[] list = ownerType.getDeclaredMethods();
        for(int i=0;i<list.length;i++){
            Method candidate = list[i];
            if (!candidate.getName().equals(name)) continue;
            if (candidate.getReturnType()!=returnType) continue;
            Class[] args = candidate.getParameterTypes();
            if (args.length!=expectedCount) continue;
            boolean match = true;
            int j=0;
            while(j<expectedCount){
                if (args[j]!=paramTypes[j]){
                    match=false;
                    break;
                }
                j++;
            }
            if (match) return candidate;
        }
        return null;
    }

    /**
     * Searches the type's own methods first, then its interfaces depth first.
     */
    private static Method findMethod(Class ownerType,String name,Class returnType,int expectedCount,Class[] paramTypes){
        Method candidate = scanMethod(ownerType,name,returnType,expectedCount,paramTypes);
        if (candidate!=null) return candidate;

        Class[] ifaces = ownerType.getInterfaces();
        if (ifaces!=null){
            for(int i=0;i<ifaces.length;i++){
                Method nested = findMethod(ifaces[i],name,returnType,expectedCount,paramTypes);
                if (nested!=null) return nested;
            }
        }

        return null;
    }

    // The spec holds the owner class, the method name, the parameter types and last the return type, separated by '\b'.
    private static Method resolveMethod(long key){
        Method resolved = null;

        int pos = decodeName(key);
        Object slot = resolvedCache[pos];
        if (slot instanceof String){
            String spec = nameCache[pos];
            int at = spec.indexOf('\b');
            Class ownerType = resolveClass(Long.parseLong(spec.substring(0,at),36));
            int prev = at+1;
            at = spec.indexOf('\b',prev);
            String methodName = spec.substring(prev,at);
            // Counts the separators after the name. Each type token, the return type included,
            // ends with one, so owner\bname\bA\bB\bR\b gives count 3: parameters A and B, return
            // R.
            int count = -1;
            int cursor = at;
            do {
                count++;
                cursor++;
            } while ((cursor = spec.indexOf('\b',cursor))>-1);
            Class[] paramTypes = new Class[count-1];
            int startAt = at+1;
            Class resolvedReturn = null;
            for(int i=0;i<count;i++){
                at = spec.indexOf('\b',startAt);
                // Every token is resolved here; after the loop, the variable holds the last one,
                // which is the return type.
                resolvedReturn = resolveClass(Long.parseLong(spec.substring(startAt,at),36));
                if (i<count-1) paramTypes[i] = resolvedReturn;
                startAt = at+1;
            }

            // The superclass chain is searched first, up to Object, using declared methods only.
            Class scanOwner = ownerType;
            while(true){
               Method m = scanMethod(scanOwner,methodName,resolvedReturn,count-1,paramTypes);
               if (m!=null){
                    resolvedCache[pos]=m;
                    return m;
                }
                if (scanOwner.getName().equals("java.lang.Object")) break;
                scanOwner = scanOwner.getSuperclass();
                if (scanOwner==null){
                    resolveClass(270077866832910L);
                    break;
                }
            }

            // Only if no class in the chain declares the method are the interfaces of each class
            // in the chain searched.
            Class backup = ownerType;
            while(true){
                Class[] ifaces = backup.getInterfaces();
                if (ifaces!=null){
                    for(int i=0;i<ifaces.length;i++){
                        Method hit = findMethod(ifaces[i],methodName,resolvedReturn,count-1,paramTypes);
                        if (hit!=null){
                            resolvedCache[pos]=hit;
                            return hit;
                        }
                    }
                }
                if (backup.getName().equals("java.lang.Object")) break;
                backup = backup.getSuperclass();
                if (backup==null){
                    backup = resolveClass(270077866832910L);
                }
            }

            // When nothing matches, the message lists the owner, return type, name and parameter
            // types.
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(ownerType.getName()).append(' ').append(resolvedReturn.getName()).append(' ').append(methodName).append('(');
            for(int i=0;i<count-1;i++){
                msg.append(paramTypes[i].getName());
                if (i+1<count-1) msg.append(", ");
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());

        } else {
            resolved = (Method)slot;
        }

        return resolved;
    }

    /**
     * Loads the class named by the slot's decoded text and caches it; a slot already holding a
     * Class, such as the preset int slot, is returned directly.
     */
    private static Class resolveClass(long key){
        Class resolved;
        int pos = decodeName(key);
        Object slot = resolvedCache[pos];
        try {
            if (slot instanceof String){
                // The decoded name is passed to Class.forName, which uses the caller's class
                // loader.
                resolved = Class.forName(nameCache[pos]);
                resolvedCache[pos] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolved = (Class)slot;
        return resolved;
    }

    // The spec holds the owner class, the field name and the field type, separated by '\b'.
    private static Field resolveField(long key){
        Field resolved = null;

        int pos = decodeName(key);
        Object slot = resolvedCache[pos];
        if (slot instanceof String){
            String spec = nameCache[pos];
            int at = spec.indexOf('\b');
            Class ownerType = resolveClass(Long.parseLong(spec.substring(0,at),36));
            int prev = at+1;
            at = spec.indexOf('\b',prev);
            String fieldName = spec.substring(prev,at);

            prev = at+1;
            // The field type is the last token and runs to the end of the text, so unlike the
            // method text it ends without a separator.
            Class fieldType = resolveClass(Long.parseLong(spec.substring(prev),36));

            Class scanOwner = ownerType;
            while(true){
                Field f = scanField(scanOwner,fieldName,fieldType);
                if (f!=null){
                    resolvedCache[pos]=f;
                    return f;
                }
                Class[] ifaces = scanOwner.getInterfaces();
                if (ifaces!=null){
                    for(int i=0;i<ifaces.length;i++){
                        f = findField(ifaces[i],fieldName,fieldType);
                        if (f!=null){
                            resolvedCache[pos]=f;
                            return f;
                        }
                    }
                }
                if (scanOwner.getName().equals("java.lang.Object")) break;
                scanOwner = scanOwner.getSuperclass();
                if (scanOwner==null){
                    scanOwner = resolveClass(270077866832910L);
                }
            }

            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchFieldException in ").append(ownerType.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(msg.toString());

        } else {
            resolved = (Field)slot;
        }

        return resolved;
    }

    /**
     * Holds a lazily computed value or the error from computing it, so a failed link fails the
     * same way on every later call.
     */
    private static final class CallLinkage {
        /**
         * Four slots: 0 is the bootstrap handle, 1 and 3 are the call sites of linkedString and
         * linkedStringAlt, and 2 is their bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result when threads race, and every caller gets
         * back whatever is actually in the slot.
         */
        static CallLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));

            return cells.get(slot);
        }

        Object get() {
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, and requires a CallSite whose target
         * type equals the type given as args[2]. Errors pass through unchanged; other throwables
         * are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);

                if (!(out instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite)out).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then converts
         * its result through an identity handle of the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, or returns its cause when that
         * cause is already one. Later checks override earlier ones, and the original cause, or the
         * exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());

            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());

            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());

            error.initCause(e.getCause()==null ? e : e.getCause());

            return error;
        }

        /**
         * Rethrows any throwable unwrapped, relying on generic erasure in the same way as
         * rethrowUnchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }
}
