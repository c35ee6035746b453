/*
 * A screen panel that flips between a paused and a running state and can hold one ToolPanel as
 * content, which then takes over drawing and click handling. The constructor places the panel,
 * adds a gauge and a toggle box, stores itself in the static instance field and registers with the
 * dispatcher. step flips the paused flag, and updatePaused sets the active state of every child
 * that is not a MovableEntity to match. The static code turns packed long references into classes,
 * methods and fields, caching each per slot in cache and decodedNames, and links MutableCallSite
 * objects that relink themselves on first call. LinkCell keeps each linked value or its linkage
 * error in a shared atomic array, where the first stored entry per index wins.
 */
package app.linkage;

import java.util.ArrayList;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

/**
 * Both screen behaviour (render, clicks, layout) and step behaviour (step, isFinished) live in one
 * class; the static part below serves the string lookups used by the constructor and getTitle.
 */
public class GameStage extends ScreenPanel implements Steppable, Bindings {
	
    /**
     * Starts true; its current value is both the active state handed to non-movable children and
     * the answer of isFinished.
     */
    private boolean paused;
    
    /**
     * When non-null it replaces this panel's own rendering and click handling; it is set only
     * through setContent and cleared by onSceneRemoved, and attachScene does not set it.
     */
    private ToolPanel content;
    /**
     * Overwritten at the end of every constructor call, so it refers to the most recently built
     * stage.
     */
    public static GameStage instance;
    
    public GameStage() {
        setBackgroundColor(Palette.z);
        setX(300.0);
        setY(100.0);
        // Starting paused means the first step turns paused to false and switches the non-movable
        // children inactive.
        paused = true;
        setActive(false);
        getChildManager().setScrollable(false);
        // The title text comes from the call site kept in LinkCell index 2; it is linked on this
        // first use.
        getChildManager().setTitle(decodeString1(9830, 337651038853436L));
        
        // The two gauge strings come from two more call sites, LinkCell indexes 3 and 4, each
        // linked on first use.
        add(new LabelledGauge(this, decodeString2(9831, 337651038853436L), decodeString3(9832, 337651038853436L)));
        
        addChildren(new Component2[]{new ToggleBox(this)});
        
        // Assigned only after the gauge and toggle box are added, so any code reading instance
        // sees a stage that already has both children.
        instance = this;
        // Registers this object with the dispatcher singleton, passing an empty Predicate array.
        Dispatcher.getInstance().register(this, new Predicate[0]);
    }
    
    @Override
    public void onShow() {
    	super.onShow();
    	// Without content, nothing beyond super.onShow happens.
    	if (content != null) {
    		// shift up so the content does not overflow the bottom edge
    		double offsetRight = (content.getY() + content.getHeight()) - (getY() + getExpandedHeight());
    		// Only a positive overflow moves the panel, and only upward; content that fits leaves
    		// y unchanged.
    		if (offsetRight > 0) {
    			setY(getY() - offsetRight);
    		}
    		
    		// Drawn after the shift so the fill uses the new y; its height is capped at
    		// getExpandedHeight, and getColor() and 100 go through ColorUtil.a for the fill
    		// colour.
    		RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), Math.min(getHeight(), getExpandedHeight()), ColorUtil.a(getColor(), 100));
    	
        	// Rendered after the fill so the content sits on top of it.
        	content.render();
        }
    }
    
    /**
     * Adds a new ToolPanel wrapping the scene as a child; matching removal is by scene node name
     * in detachScene.
     */
    public void attachScene(ConfigNode scene) {
        addChildren(new Component2[]{new ToolPanel(this, scene)});
    }
    
    /**
     * Event handler; drops the current content.
     * @param scene the event
     */
    @MethodHint
    public void onSceneRemoved(SceneRemovedEvent scene){
        // Clears content whatever scene the event names, so render and mouseClicked fall back to
        // the super implementations.
        content = null;
    }
    
    public void detachScene(ConfigNode scene) {
        // Iterates over a copy so removeChild can change the child list without disturbing this
        // loop.
        for (Component2 c : new ArrayList<>(getComponents())) {
            // Every ToolPanel whose scene has the same node name is removed, so duplicates all go;
            // the content field is left untouched here.
            if (c instanceof ToolPanel && ((ToolPanel) c).getScene().getNodeName().equals(scene.getNodeName())) {
                removeChild(c);
            }
        }
    }
    
    @Override
    public void step() {
        // Each call flips the state, so two calls restore it.
        paused = !paused;
        updatePaused();
    }

    private void updatePaused() {
        // MovableEntity children keep their own active state; every other child follows paused,
        // and relayout runs once after all are set.
        for(Component2 c : getComponents()){
            if (!(c instanceof MovableEntity)) {
                c.setActive(paused);
            }
        }
        relayout();
    }

    @Override
    public boolean isFinished() {
        // A paused stage reports itself finished to whatever drives Steppable objects.
        return paused;
    }
    
    @Override
    public void onTick() {
    }
    
    @Override
    public void render() {
        // A present but hidden content suppresses all drawing, since super.render runs only when
        // content is null.
        if (content != null) {
            if (content.isVisible()) {
                content.render();
            }
        } else {
            super.render();
        }
    }
    
    /**
     * Left empty, so the relayout call in updatePaused reaches no layout code in this class.
     */
    @Override
    public void onLayout() {
    }
    
    @Override
    public void mouseClicked(CallSiteLinker e) {
        // While content exists, clicks reach only the content and never this panel's own children.
        if (content != null) {
            content.mouseClicked(e);
        } else {
            super.mouseClicked(e);
        }
    }
    
    @Override
    public String getTitle() {
        // Looked up through the call site in LinkCell index 0 on every call.
        return decodeString0(9833, 337651038853436L);
    }
    
    public ToolPanel getContent() {
        return content;
    }
    
    public void setContent(ToolPanel top) {
        this.content = top;
    }
    
    /**
     * Five slots indexed by the top bits of a reference; decodedNames holds the decoded text of a
     * slot.
     */
    static private final String[] decodedNames;
    /**
     * Each slot holds either a String, marking it unresolved, or the Class, Method or Field it
     * resolved to, which replaces the String once found.
     */
    static private final Object[] cache;
    static {
        decodedNames = new String[5];
        cache = new Object[5];
        // Fills the slots before any resolver can run, since resolvers read cache first.
        initConstants();
    }

    static private MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String origin, MethodType mt, long ref) {
        char oc = origin.charAt(0);
        Method rm = null;
        Field rf = null;
        MethodHandle h = null;
        try {
            if (oc == 'q' || oc == '\u00e2' || oc == '\u00ba' || oc == 'S') {
                rf = resolveField(ref);
                Class declaringClass = rf.getDeclaringClass();
                String name = rf.getName();
                Class type = rf.getType();
                if (oc == 'q') {
                    h = lookup.findGetter(declaringClass, name, type);
                } else if (oc == '\u00e2') {
                    h = lookup.findSetter(declaringClass, name, type);
                } else if (oc == '\u00ba') {
                    h = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    h = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                rm = resolveMethod(ref);
                Class declaringClass = rm.getDeclaringClass();
                String name = rm.getName();
                MethodType type = MethodType.methodType(rm.getReturnType(), rm.getParameterTypes());
                if (oc == '\u00f3') {
                    h = lookup.findVirtual(declaringClass, name, type);
                } else if (oc == 'U') {
                    h = lookup.findStatic(declaringClass, name, type);
                } else {
                    // The declaring class is passed as the special caller, so lookup must have
                    // private access to it for this to succeed.
                    h = lookup.findSpecial(declaringClass, name, type, declaringClass);
                }
            }
            // Adds an ignored long parameter last, matching the reference every call site passes
            // as its final argument; e.g. a getter of type (Foo)int becomes (Foo,long)int.
            h = MethodHandles.dropArguments(h, mt.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the exception class, the member found so far (or " null " if
            // none), and the exception text.
            sb.append(e.getClass().getName()).append(" : ").append((rf != null) ? rf.toString() : (rm != null) ? rm.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return h;
    }

    // Decodes the slot's string once, using a key taken from the bits of ref.
    static private int decodeName(long ref) {
        // Slot comes from bits 46 and up; e.g. a reference of 3L << 46 selects slot 3.
        int slot = (int)(ref >>> 46);
        // Already-decoded slots are reused without work.
        if (decodedNames[slot] != null) {
            return slot;
        }
        Object object = cache[slot];
        // A slot whose cache entry is no longer a String is already resolved, so its decodedNames
        // entry may stay null.
        if (!(object instanceof String)) {
            return slot;
        }
        int mask;
        // Bits 42 to 47 give a value from 0 to 63 that picks a mask from this table; 63 falls to
        // the default branch.
        switch((int)(ref >>> 42 & 0x3FL)){
          case 0: {
            mask = 58;
            break;
          }
          case 1: {
            mask = 53;
            break;
          }
          case 2: {
            mask = 54;
            break;
          }
          case 3: {
            mask = 34;
            break;
          }
          case 4: {
            mask = 18;
            break;
          }
          case 5: {
            mask = 50;
            break;
          }
          case 6: {
            mask = 7;
            break;
          }
          case 7: {
            mask = 56;
            break;
          }
          case 8: {
            mask = 27;
            break;
          }
          case 9: {
            mask = 32;
            break;
          }
          case 10: {
            mask = 13;
            break;
          }
          case 11: {
            mask = 38;
            break;
          }
          case 12: {
            mask = 62;
            break;
          }
          case 13: {
            mask = 4;
            break;
          }
          case 14: {
            mask = 25;
            break;
          }
          case 15: {
            mask = 19;
            break;
          }
          case 16: {
            mask = 60;
            break;
          }
          case 17: {
            mask = 49;
            break;
          }
          case 18: {
            mask = 43;
            break;
          }
          case 19: {
            mask = 63;
            break;
          }
          case 20: {
            mask = 52;
            break;
          }
          case 21: {
            mask = 51;
            break;
          }
          case 22: {
            mask = 26;
            break;
          }
          case 23: {
            mask = 0;
            break;
          }
          case 24: {
            mask = 3;
            break;
          }
          case 25: {
            mask = 61;
            break;
          }
          case 26: {
            mask = 35;
            break;
          }
          case 27: {
            mask = 15;
            break;
          }
          case 28: {
            mask = 42;
            break;
          }
          case 29: {
            mask = 9;
            break;
          }
          case 30: {
            mask = 30;
            break;
          }
          case 31: {
            mask = 47;
            break;
          }
          case 32: {
            mask = 40;
            break;
          }
          case 33: {
            mask = 37;
            break;
          }
          case 34: {
            mask = 31;
            break;
          }
          case 35: {
            mask = 57;
            break;
          }
          case 36: {
            mask = 21;
            break;
          }
          case 37: {
            mask = 46;
            break;
          }
          case 38: {
            mask = 29;
            break;
          }
          case 39: {
            mask = 12;
            break;
          }
          case 40: {
            mask = 8;
            break;
          }
          case 41: {
            mask = 11;
            break;
          }
          case 42: {
            mask = 22;
            break;
          }
          case 43: {
            mask = 5;
            break;
          }
          case 44: {
            mask = 1;
            break;
          }
          case 45: {
            mask = 45;
            break;
          }
          case 46: {
            mask = 39;
            break;
          }
          case 47: {
            mask = 33;
            break;
          }
          case 48: {
            mask = 20;
            break;
          }
          case 49: {
            mask = 10;
            break;
          }
          case 50: {
            mask = 41;
            break;
          }
          case 51: {
            mask = 55;
            break;
          }
          case 52: {
            mask = 6;
            break;
          }
          case 53: {
            mask = 28;
            break;
          }
          case 54: {
            mask = 16;
            break;
          }
          case 55: {
            mask = 17;
            break;
          }
          case 56: {
            mask = 23;
            break;
          }
          case 57: {
            mask = 48;
            break;
          }
          case 58: {
            mask = 36;
            break;
          }
          case 59: {
            mask = 24;
            break;
          }
          case 60: {
            mask = 44;
            break;
          }
          case 61: {
            mask = 2;
            break;
          }
          case 62: {
            mask = 14;
            break;
          }
          default: {
            mask = 59;
          }
        }
        int localMask = mask;
        int[] key = new int[6];
        // Six 7-bit fields of the reference, from bits 35-41 down to bits 0-6, each minus the mask
        // and wrapped into 0..127; e.g. a field of 10 with mask 20 gives -10, then 118.
        for (int n = 0; n < 6; n++) {
            int ch = (int)(ref >>> 7L * ((long)(5 - n)) & 0x7FL) - localMask;
            if (ch < 0) {
                ch += 128;
            }
            key[n] = ch;
        }
        char[] text = ((String)object).toCharArray();
        // Each character is XORed with the key entry at its position modulo 6, so index 7 uses
        // key[1]; a zero key entry stops the loop and leaves the remaining characters as they
        // were.
        for (int j = 0; j < text.length; j++) {
            int k = key[j % key.length];
            if (k == 0) break;
            text[j] = (char)(text[j] ^ k);
        }
        // cache still holds the String after this, so resolvers can tell the slot is decoded but
        // not yet resolved.
        decodedNames[slot] = new String(text);
        return slot;
    }

    /**
     * Returns the cached Class when the slot already holds one, which is how slot 1 yields
     * int.class without a forName call.
     */
    static private Class resolveClass(long ref) {
        Class result = null;
        int slot = decodeName(ref);
        Object object = cache[slot];
        try {
            if (object instanceof String) {
                result = Class.forName(decodedNames[slot]);
                cache[slot] = result;
                return result;
            }
        } catch (Exception e) {
            // Only the exception's text is kept; the original exception is not attached as a
            // cause.
            throw new RuntimeException(e.toString());
        }
        result = (Class)object;
        return result;
    }

    static private Method resolveMethod(long ref) {
        int slot = decodeName(ref);
        Object object = cache[slot];
        if (!(object instanceof String)) {
            return (Method)object;
        }
        // The decoded text is fields ending in char 8: owner reference in base 36, member name,
        // then one base-36 type reference per parameter and finally the return type, each also
        // followed by char 8.
        String key = decodedNames[slot];
        int base1 = 0;
        int base2 = key.indexOf(8);
        Class owner = resolveClass(Long.parseLong(key.substring(base1, base2), 36));
        base1 = base2 + 1;
        base2 = key.indexOf(8, base1);
        String name = key.substring(base1, base2);
        base1 = base2 + 1;
        // count the type entries after the name; the last one is the return type
        int typeCount = -1;
        int scan = base2;
        do {
            typeCount++;
            scan++;
        } while ((scan = key.indexOf(8, scan)) > -1);
        int parameterCount = typeCount - 1;
        Class[] parameterTypes = new Class[parameterCount];
        Class returnType = null;
        for (int n = 0; n < typeCount; n++) {
            base2 = key.indexOf(8, base1);
            // Every resolved type passes through returnType, so after the loop it holds the last
            // entry, the return type.
            returnType = resolveClass(Long.parseLong(key.substring(base1, base2), 36));
            if (n < parameterCount) {
                parameterTypes[n] = returnType;
            }
            base1 = base2 + 1;
        }
        Class cls = owner;
        Method result = null;
        // First pass: declared methods of the owner and each superclass up to java.lang.Object.
        while (true) {
            result = findDeclaredMethod(cls, name, returnType, parameterCount, parameterTypes);
            if (result != null) {
                cache[slot] = result;
                return result;
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                // A null superclass means the chain ended without reaching java.lang.Object; the
                // class from this fixed reference is resolved and the pass stops.
                resolveClass(226752156507846L);
                break;
            }
        }
        // Second pass: interfaces of each class in the chain, each searched with its
        // super-interfaces.
        cls = owner;
        while (true) {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int n = 0; n < interfaces.length; n++) {
                    result = findMethodInInterfaces(interfaces[n], name, returnType, parameterCount, parameterTypes);
                    if (result != null) {
                        cache[slot] = result;
                        return result;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            if (cls == null) {
                // On a null superclass the walk continues from the class resolved from the fixed
                // reference.
                cls = resolveClass(226752156507846L);
            }
        }
        StringBuffer sb = new StringBuffer();
        // Reached only when neither pass matched; the message lists owner, return type, name and
        // parameter types.
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int n = 0; n < parameterCount; n++) {
            sb.append(parameterTypes[n].getName());
            if (n + 1 < parameterCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    static private Field resolveField(long ref) {
        int slot = decodeName(ref);
        Object object = cache[slot];
        if (!(object instanceof String)) {
            return (Field)object;
        }
        String key = decodedNames[slot];
        int base1 = 0;
        int base2 = key.indexOf(8);
        Class owner = resolveClass(Long.parseLong(key.substring(base1, base2), 36));
        base1 = base2 + 1;
        base2 = key.indexOf(8, base1);
        String name = key.substring(base1, base2);
        base1 = base2 + 1;
        // The type field is the rest of the text with no trailing separator, unlike method
        // entries.
        Class type = resolveClass(Long.parseLong(key.substring(base1), 36));
        Class cls = owner;
        Field result = null;
        // At each class the declared fields are checked first, then that class's interfaces, then
        // the walk moves to the superclass.
        while (true) {
            result = findDeclaredField(cls, name, type);
            if (result != null) {
                cache[slot] = result;
                return result;
            }
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int n = 0; n < interfaces.length; n++) {
                    result = findFieldInInterfaces(interfaces[n], name, type);
                    if (result != null) {
                        cache[slot] = result;
                        return result;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                cls = resolveClass(226752156507846L);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    /**
     * Depth-first over an interface and its super-interfaces; the first match in that order wins.
     */
    static private Method findMethodInInterfaces(Class cls, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method result = null;
        int n = 0;
        result = findDeclaredMethod(cls, name, returnType, parameterCount, parameterTypes);
        if (result != null) {
            return result;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (n = 0; n < interfaces.length; n++) {
                result = findMethodInInterfaces(interfaces[n], name, returnType, parameterCount, parameterTypes);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    static private Field findFieldInInterfaces(Class cls, String name, Class type) {
        Field result = null;
        int n = 0;
        result = findDeclaredField(cls, name, type);
        if (result != null) {
            return result;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (n = 0; n < interfaces.length; n++) {
                result = findFieldInInterfaces(interfaces[n], name, type);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Matching uses identity on the return type and each parameter type, so a subtype or boxed
     * type never matches.
     */
    static private Method findDeclaredMethod(Class cls, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] argTypes = m.getParameterTypes();
                if (argTypes.length == parameterCount) {
                    int j;
                    for (j = 0; j < parameterCount; j++) {
                        if (argTypes[j] != parameterTypes[j]) {
                            break;
                        }
                    }
                    if (j >= parameterCount) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared field with the same name and exactly the same type.
     */
    static private Field findDeclaredField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    /**
     * Resolves the encoded member on first use, relinks the call site to it and invokes it.
     * @param lookup the caller's lookup
     * @param mcs the call site to relink
     * @param origin the kind of access, taken from its first character
     * @param mt the call site type
     * @param args the call arguments, the encoded reference last
     * @return the result of the invocation
     */
    static private Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mcs, String origin, MethodType mt, Object[] args) {
        try {
            // The encoded reference is always the call's last argument; resolveHandle added a
            // matching ignored long to the handle.
            long ref = (long)args[args.length - 1];
            MethodHandle h = resolveHandle(lookup, mcs, origin, mt, ref);
            // Relinks the call site so later calls go straight to the member, cast to the site's
            // type.
            mcs.setTarget(MethodHandles.explicitCastArguments(h, mt));
            // The current call still completes here by spreading the collected arguments,
            // reference included, into the handle.
            MethodHandle target = h.asSpreader(Object[].class, args.length);
            Object object = target.invoke(args);
            return object;
        } catch (Throwable x) {
            // rethrow passes checked throwables through without wrapping.
            throw rethrow(x);
        }
    }

    static private CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String origin, MethodType mt) {
        MutableCallSite mcs = new MutableCallSite(mt);
        try {
            // The first target collects every argument into an Object[] and binds lookup, call
            // site, origin and type in front, so the first call runs invokeBootstrap, which
            // replaces this target.
            MethodHandle h = invokerHandle().asCollector(Object[].class, mt.parameterCount());
            h = MethodHandles.insertArguments(h, 0, lookup, mcs, origin, mt);
            h = MethodHandles.explicitCastArguments(h, mt);
            mcs.setTarget(h);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + origin + " : " + mt.toString(), e);
        }
        return mcs;
    }

    static private MethodHandle invokerHandle() {
        // Cached in LinkCell index 5; a lookup failure is stored as a LinkageError, so every later
        // call rethrows that same error.
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkCell.keep(5, MethodHandles.lookup().findStatic(GameStage.class, "", invokerType()), null);
            } catch(ReflectiveOperationException e) {
                cell = LinkCell.keep(5, null, LinkCell.failure(e));
            } catch(LinkageError e) {
                cell = LinkCell.keep(5, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    static private MethodType invokerType() {
        Class[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    static private MethodHandle bootstrapHandle() {
        // Same caching as invokerHandle, in LinkCell index 1, for a handle of bootstrapType.
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(GameStage.class, "", bootstrapType()), null);
            } catch(ReflectiveOperationException e) {
                cell = LinkCell.keep(1, null, LinkCell.failure(e));
            } catch(LinkageError e) {
                cell = LinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    static private MethodType bootstrapType() {
        Class[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * The unchecked cast lets any Throwable escape without being declared; the RuntimeException
     * return type lets callers write throw rethrow(x).
     */
    static private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {	throw (T)x; }

    static private String decodeString0(int n, long ref) {
        // The call site is linked once through bootstrapHandle with type (int,long)String and
        // stored at LinkCell index 0; each call invokes its current target with n and ref.
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(0, site, null);
            } catch(LinkageError e) {
                cell = LinkCell.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, ref);
        } catch (Throwable x) {
            throw LinkCell.pass(x);
        }
    }

    static private MethodType stringType() {
        Class[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    static private String decodeString1(int n, long ref) {
        // Same as decodeString0, using LinkCell index 2.
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(2, site, null);
            } catch(LinkageError e) {
                cell = LinkCell.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, ref);
        } catch (Throwable x) {
            throw LinkCell.pass(x);
        }
    }

    static private String decodeString2(int n, long ref) {
        // Same as decodeString0, using LinkCell index 3.
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(3, site, null);
            } catch(LinkageError e) {
                cell = LinkCell.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, ref);
        } catch (Throwable x) {
            throw LinkCell.pass(x);
        }
    }

    static private String decodeString3(int n, long ref) {
        // Same as decodeString0, using LinkCell index 4.
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try {
                Object site = LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = LinkCell.keep(4, site, null);
            } catch(LinkageError e) {
                cell = LinkCell.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(n, ref);
        } catch (Throwable x) {
            throw LinkCell.pass(x);
        }
    }

    static private void initConstants() {
        cache[0] = "";
        // Slot 1 starts resolved with int.class and a decoded name; the other slots hold String
        // entries, which marks them unresolved for decodeName and the resolvers.
        cache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    static private final class LinkCell {
        /**
         * Six shared entries, indexes 0 to 5, each set at most once.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(6);
        final Object value;
        final LinkageError error;
        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static LinkCell keep(int n, Object value, LinkageError error) {
            // compareAndSet from null means the first stored cell wins under a race; the returned
            // cell is whichever is stored, so a losing thread uses the winner's value or error.
            cells.compareAndSet(n, null, new LinkCell(value, error));
            return cells.get(n);
        }
        Object get() {
            if (error != null) {
                // A stored error is thrown on every access, not only the first.
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = (Object)bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in args[2]; e.g. a site typed (int,long)Object would fail against
                // (int,long)String.
                if (!((CallSite)site).getTarget().type().equals((MethodType)args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // An identity handle of the type in args[2] makes invoke cast the bootstrap result
                // to that type.
                MethodHandle getter = MethodHandles.identity((Class)args[2]);
                Object object = bootstrap.invokeWithArguments(args);
                Object constant = getter.invoke(object);
                return constant;
            } catch(Error x) {
                throw x;
            } catch(Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError by default.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                x = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                x = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                x = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when present, else the exception itself.
            x.initCause((e.getCause() == null) ? e : e.getCause());
            return x;
        }
        /**
         * Same unchecked pass-through as rethrow, for use inside the decodeString methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {	throw (T)x; }
    }
}
