/*
 * Builds a fixed-position panel that stacks a header, a toolbar, a body and a footer below its own
 * bounds and draws a separator line. It also resolves strings, classes, fields and methods at run
 * time from keys packed into long values. decodeSlot unmasks the strings held in the shared
 * constants and names arrays, and the resolve methods turn them into reflective members, cache
 * them back into constants, and let resolveHandle build method handles. Call sites from bootstrap
 * relink themselves on their first call through invokeCallSite. CallLinkage keeps handles, sites
 * or linkage errors in four atomic cells, and initConstants must fill the arrays before any key is
 * resolved.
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

/**
 * A panel that cannot be collapsed, resized, moved, closed or pinned. Its four child parts are
 * positioned in layoutComponents relative to this panel's position and bounds.
 */
public class LayoutPanel extends DragNode
{
   /**
    * Positioned and added to the scene by hand in layoutComponents and addToScene; the constructor
    * never passes it to addChild.
    */
   private SearchPage body;
   private SlotWidget header;
   private ListPanel2 footer;

   /**
    * Snapshot of the model's items, replaced on every setModel call.
    */
   private List<StateCodec> langs;
   
   private String label;
   private TimelineView model;
   
   public LayoutPanel()
   {
      // Set before the child parts are built so the label is never null while they exist.
      label = "";
      header = new SlotWidget(this);
      toolbar = new Paddle(this);
      body = new SearchPage(this);
      footer = new ListPanel2(this);
      
      // Starts at 200,200; options below turn off moving, so this stays the position unless setX
      // or setY is called again.
      setX(200);
      setY(200);
      ChildManager options = getOptions();
      options.setCollapsible(false);
      options.setResizable(false);
      options.setMovable(false);
      options.setCloseable(false);
      options.setPinnable(false);
      
      // The item's title comes from linkSiteString, which resolves it through a lazily built call
      // site in cell 3.
      TitledItem item = new TitledItem(this, this, null, linkSiteString(1095, 289778758284685L));
      // header is the only root; the toolbar and footer are added as children below, and the body
      // as neither.
      setRoots(new Component2[] {header});
      // setListener's return value is what gets added, so the listener is attached before the item
      // reaches this panel.
      add(item.setListener(new ShutdownAction(this)));

      addChild(toolbar, new Object[0]);
      addChild(footer, new Object[0]);
      
      // Enabling and selecting come last, after every part exists, so overrides such as
      // applyEnabled can reach body safely.
      setEnabled(true);
      setSelected(true);
   }
   

   /**
    * Resolved through linkString on each call; after the first call the call site in cell 1 is
    * reused.
    */
   @Override
   public String getTitle()
   {
      return linkString(0x448, 289778758284685L);
   }

   @Override
   public void onLayout()
   {
   }

   /**
    * The body follows parentEnabled rather than enabled, so this panel's own flag does not switch
    * the body off.
    */
   @Override
   public void applyEnabled(boolean parentEnabled, boolean enabled)
   {
      super.applyEnabled(parentEnabled,  enabled);
      body.setEnabled(parentEnabled);
   }

   public void setModel(TimelineView model)
   {
      this.model = model;

      // Copies the items into a new list, so later changes to the model's collection do not reach
      // langs; a null model throws here after the field is already assigned.
      langs = new ArrayList<StateCodec>(model.getItems());
   }

   public void populate()
   {
     
   }
   
   @Override
   public void onTick()
   {
      
   }
   
   /**
    * Fixed centre values; getCenterY is also passed to the separator drawing in layoutComponents.
    */
   @Override
   public double getCenterX()
   {
      return 215;
   }

   @Override
   public double getCenterY()
   {
      return 332;
   }

   /**
    * Only stored and returned here; nothing in this class reads it.
    */
   private int scale;
   public int getScale()
   {
      return scale;
   }
   public void setScale(int newScale)
   {
      scale = newScale;
   }

   public SearchPage getBody()
   {
      return body;
   }
   public TimelineView getModel()
   {
      return model;
   }

   @Override
   public void addToScene()
   {
      super.addToScene();
      // The body is not a child, so it has to be added to the scene explicitly after the
      // superclass adds the rest.
      body.addToScene();
   }

   public String getLabel()
   {
      return label;
   }
   public void setLabel(String label)
   {
      this.label = label;
      // The label is assigned first, so the body repopulates after the new value is in place.
      body.populate();
   }

   /**
    * Created in the constructor together with the other parts even though it is declared down
    * here.
    */
   private Paddle toolbar;
   @Override
   public void layoutComponents()
   {
      this.setVisible(true);

      // Everything is placed below the panel's bounds. Example: x=200, y=200, height 30, header
      // width 50, toolbar height 20 puts the header at (200,230), the toolbar at (250,230) and the
      // body at (250,250).
      header.setX(getX());
      header.setY(  getY() + getBounds().getHeight());
     
      toolbar.setX(getX() + header.getWidth());
      toolbar.setY(getY() + getBounds().getHeight());

      // The body depends on the toolbar's height, so the toolbar must be sized before this runs.
      body.setPosition(getX() + header.getWidth(), getY() + getBounds().getHeight() + toolbar.getHeight());

      footer.setX(getX() + header.getWidth());
      // Reads the body's new top and height, so the body has to be positioned before the footer.
      footer.setY(body.getTop() + body.getHeight());

      // The superclass runs only after the children have their coordinates.
      super.layoutComponents();

      // The separator starts at the panel's left x and at the bottom edge of its bounds.
      RenderUtils.drawFilledRectFloat(getX(), getBounds().getY() + getBounds().getHeight(), getCenterY(),
            0.5, Palette.SEPARATOR);
   }
   // Looks the method up on the class and then on all of its interfaces.
   private static Method findMethod(Class cls, String name, Class retType, int argc, Class[] argv) {
      // Declared methods come first; interfaces are then searched depth first in getInterfaces
      // order, and the first match wins.
      Method method1 = findDeclaredMethod(cls, name, retType, argc, argv);
      if( method1 != null ) {
        return method1;
      }
      Class[] interfaces = cls.getInterfaces();
      if( interfaces != null ) {
        for( int i = 0; i < interfaces.length; i++ ) {
          method1 = findMethod(interfaces[i], name, retType, argc, argv);
          if( method1 != null ) {
            return method1;
          }
        }
      }
      return null;
    }

    // Decodes the string held in the slot selected by the key, caches it in names and returns the slot.
    private static int decodeSlot(long indexKey) {
      // Bits 46 and up select the slot in names and constants, so the key must keep them below the
      // array length of 5.
      int rawSlot = (int) (indexKey >>> 46L);
      // A decoded name is cached, so each slot is decoded at most once.
      if( names[rawSlot] != null ) {
        return rawSlot;
      }
      // A slot already replaced by a Class, Field or Method is not a string and needs no decoding.
      Object key = constants[rawSlot];
      if( !(key instanceof String) ) {
        return rawSlot;
      }
      // Six bits, 42 to 47, choose the offset from the table below; they overlap the two lowest
      // slot bits. Index 63 falls to the default case.
      int index = (int) ((indexKey >>> 42L) & 0x3fL);
      int xor = 0;
      switch( index ) {
          case 0:
            xor = 57;
            break;
          case 1:
            xor = 0;
            break;
          case 2:
            xor = 6;
            break;
          case 3:
            xor = 21;
            break;
          case 4:
            xor = 9;
            break;
          case 5:
            xor = 26;
            break;
          case 6:
            xor = 36;
            break;
          case 7:
            xor = 29;
            break;
          case 8:
            xor = 16;
            break;
          case 9:
            xor = 61;
            break;
          case 10:
            xor = 55;
            break;
          case 11:
            xor = 11;
            break;
          case 12:
            xor = 22;
            break;
          case 13:
            xor = 3;
            break;
          case 14:
            xor = 28;
            break;
          case 15:
            xor = 52;
            break;
          case 16:
            xor = 48;
            break;
          case 17:
            xor = 44;
            break;
          case 18:
            xor = 5;
            break;
          case 19:
            xor = 8;
            break;
          case 20:
            xor = 15;
            break;
          case 21:
            xor = 37;
            break;
          case 22:
            xor = 49;
            break;
          case 23:
            xor = 46;
            break;
          case 24:
            xor = 13;
            break;
          case 25:
            xor = 60;
            break;
          case 26:
            xor = 35;
            break;
          case 27:
            xor = 32;
            break;
          case 28:
            xor = 30;
            break;
          case 29:
            xor = 25;
            break;
          case 30:
            xor = 4;
            break;
          case 31:
            xor = 2;
            break;
          case 32:
            xor = 59;
            break;
          case 33:
            xor = 50;
            break;
          case 34:
            xor = 24;
            break;
          case 35:
            xor = 17;
            break;
          case 36:
            xor = 18;
            break;
          case 37:
            xor = 23;
            break;
          case 38:
            xor = 54;
            break;
          case 39:
            xor = 34;
            break;
          case 40:
            xor = 40;
            break;
          case 41:
            xor = 31;
            break;
          case 42:
            xor = 12;
            break;
          case 43:
            xor = 53;
            break;
          case 44:
            xor = 27;
            break;
          case 45:
            xor = 63;
            break;
          case 46:
            xor = 10;
            break;
          case 47:
            xor = 43;
            break;
          case 48:
            xor = 47;
            break;
          case 49:
            xor = 20;
            break;
          case 50:
            xor = 39;
            break;
          case 51:
            xor = 33;
            break;
          case 52:
            xor = 62;
            break;
          case 53:
            xor = 38;
            break;
          case 54:
            xor = 42;
            break;
          case 55:
            xor = 45;
            break;
          case 56:
            xor = 1;
            break;
          case 57:
            xor = 56;
            break;
          case 58:
            xor = 7;
            break;
          case 59:
            xor = 51;
            break;
          case 60:
            xor = 41;
            break;
          case 61:
            xor = 14;
            break;
          case 62:
            xor = 19;
            break;
          default:
            xor = 58;
      }
      // The low 42 bits hold six 7-bit groups, highest first. Each group minus the offset, wrapped
      // into 0..127, becomes one mask value; for example a group of 10 with offset 57 gives
      // 10-57+128 = 81.
      int[] encoded = new int[6];
      for( int i = 0; i < 6; i++ ) {
        int value = (int) ((indexKey >>> (7L * (5 - i))) & 0x7fL);
        value -= xor;
        if( value < 0 ) {
          value += 0x80;
        }
        encoded[i] = value;
      }
      // Character i is XORed with mask i mod 6, so the six masks repeat along the string.
      char[] chars = ((String) key).toCharArray();
      for( int i = 0; i < chars.length; i++ ) {
        int mask = encoded[i % encoded.length];
        // A zero mask stops decoding, and the characters from there on are kept as stored.
        if( mask == 0 ) {
          break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      names[rawSlot] = new String(chars);
      return rawSlot;
    }

    // The first character of op selects the kind of member handle to create.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String op, MethodType type,
        long indexKey) {
      // Four tags build field handles (instance getter, instance setter, static getter, static
      // setter); 0xda and 0xe2 build virtual and static method handles, and any other tag builds a
      // special handle with the owner as caller.
      char tag = op.charAt(0);
      Method method = null;
      Field field = null;
      MethodHandle handle;
      try {
        if( tag == '$' || tag == 0xe4 || tag == 0xf4 || tag == 0x4d ) {
          // Both branches take the member from a key, and the reflective result is cached in
          // constants for later lookups.
          field = resolveField(indexKey);
          Class OWNER = field.getDeclaringClass();
          String name = field.getName();
          Class clazz = field.getType();
          if( tag == 0x4d ) {
            handle = lookup.findGetter(OWNER, name, clazz);
          } else if( tag == 0xe4 ) {
            handle = lookup.findSetter(OWNER, name, clazz);
          } else if( tag == 0xf4 ) {
            handle = lookup.findStaticGetter(OWNER, name, clazz);
          } else {
            handle = lookup.findStaticSetter(OWNER, name, clazz);
          }
        } else {
          method = resolveMethod(indexKey);
          Class OWNER = method.getDeclaringClass();
          String name = method.getName();
          MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
          if( tag == 0xda ) {
            handle = lookup.findVirtual(OWNER, name, type2);
          } else if( tag == 0xe2 ) {
            handle = lookup.findStatic(OWNER, name, type2);
          } else {
            handle = lookup.findSpecial(OWNER, name, type2, OWNER);
          }
        }
        // The call site type ends with the long key, so the handle has to accept and ignore that
        // trailing long to match it.
        return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch( Exception exc ) {
        // A failure is reported with the exception class, the member found so far (field, then
        // method, else " null ") and the exception text.
        StringBuilder builder = new StringBuilder();
        builder.append(exc.getClass().getName()).append(" : ");
        builder.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
        builder.append(" : ").append(exc.toString());
        throw new RuntimeException(builder.toString());
      }
    }

    /**
     * The site's first target takes lookup, site, op and type bound in front and the call's own
     * arguments collected into an Object array. callBootstrapType gives it exactly
     * invokeCallSite's parameter list.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String op, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
        site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(callBootstrap()
            .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, op, type), type));
        return site;
      } catch( Exception exc ) {
        throw new RuntimeException(new StringBuilder().append("").append(" : ").append(op).append(" : ")
            .append(type.toString()).toString(), exc);
      }
    }

    // Links the call site to the resolved member on first use, then invokes it.
    private static Object invokeCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String op, MethodType type,
        Object[] args) {
      try {
        // The last argument must be the boxed long key, and it selects the member.
        MethodHandle handle = LayoutPanel.resolveHandle(lookup, site, op, type, ((Long) args[args.length - 1]).longValue());
        // The site is retargeted straight to the member, so later calls skip resolution; this
        // first call still goes through the spread handle below.
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch( Throwable exc ) {
        // Rethrows the throwable unchanged, checked ones included, without wrapping.
        throw LayoutPanel.rethrowUnchecked(exc);
      }
    }

    private static MethodType siteBootstrapType() {
      Class[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, types);
    }

    private static MethodHandle siteBootstrap() {
      // Cell 2 holds this handle; once a handle or an error is stored, every later call returns
      // that handle or throws that error again.
      CallLinkage holder = CallLinkage.cells.get(2);
      if( holder == null ) {
        try {
          // Stores a successful lookup; a reflective failure is turned into a matching
          // LinkageError by CallLinkage.failure before being stored.
          holder = CallLinkage.keep(2, MethodHandles.lookup().findStatic(LayoutPanel.class, "", siteBootstrapType()), null);
        } catch( ReflectiveOperationException exc ) {
          holder = CallLinkage.keep(2, null, CallLinkage.failure(exc));
        } catch( LinkageError err ) {
          holder = CallLinkage.keep(2, null, err);
        }
      }
      return (MethodHandle) holder.get();
    }

    private static MethodType callBootstrapType() {
      Class[] types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, types);
    }

    private static MethodHandle callBootstrap() {
      // Cell 0 caches the call-linking handle in the same way as cell 2.
      CallLinkage holder = CallLinkage.cells.get(0);
      if( holder == null ) {
        try {
          holder = CallLinkage.keep(0, MethodHandles.lookup().findStatic(LayoutPanel.class, "", callBootstrapType()), null);
        } catch( ReflectiveOperationException exc ) {
          holder = CallLinkage.keep(0, null, CallLinkage.failure(exc));
        } catch( LinkageError err ) {
          holder = CallLinkage.keep(0, null, err);
        }
      }
      return (MethodHandle) holder.get();
    }

    /**
     * Shares the site type (int, long) -> String with linkString but caches its own call site in
     * cell 3.
     */
    private static String linkSiteString(int id, long indexKey) {
      CallLinkage holder = CallLinkage.cells.get(3);
      if( holder == null ) {
        try {
          // CallLinkage.site checks that the returned site's target has exactly stringSiteType, so
          // invokeExact below matches.
          CallSite site = (CallSite) CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType());
          holder = CallLinkage.keep(3, site, null);
        } catch( LinkageError err ) {
          holder = CallLinkage.keep(3, null, err);
        }
      }
      try {
        // invokeExact needs the argument types to be exactly int and long and the result to be
        // cast to String.
        return (String) ((CallSite) holder.get()).getTarget().invokeExact(id, indexKey);
      } catch( Throwable exc ) {
        throw CallLinkage.pass(exc);
      }
    }

    /**
     * The generic cast erases at run time, so any Throwable leaves without a throws clause; the
     * return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exc) throws T {
      throw (T) exc;
    }

    private static MethodType stringSiteType() {
      Class[] types = {int.class, long.class};
      return MethodType.methodType(String.class, types);
    }

    /**
     * Example: a key whose slot bits give 1 returns early in decodeSlot because names[1] is set,
     * and constants[1] is already int.class, so it is returned without Class.forName.
     */
    private static Class resolveClass(long indexKey) {
      Object klass = null;
      int rawSlot = decodeSlot(indexKey);
      klass = constants[rawSlot];
      try {
        if( klass instanceof String ) {
          // A loaded class replaces the string, so the next lookup of that slot returns it
          // directly.
          klass = Class.forName(names[rawSlot]);
          constants[rawSlot] = klass;
        }
      } catch( Exception exc ) {
        throw new RuntimeException(exc.toString());
      }
      return (Class) klass;
    }

    /**
     * Runs from the static initializer, before any key can be resolved.
     */
    private static void initConstants() {
      constants[0] = "";
      constants[1] = int.class;
      names[1] = "java/lang/Integer";
      constants[2] = "";
      constants[3] = "";
      constants[4] = "";
    }

    // The descriptor holds the owner class key, the field name and the type key, separated by '\b'.
    private static Field resolveField(long indexKey) {
      // Once resolved, the Field replaces the string in its slot and is returned straight from the
      // else branch.
      Field field = null;
      int rawSlot = decodeSlot(indexKey);
      Object entry = constants[rawSlot];
      if( entry instanceof String ) {
        String descriptor = names[rawSlot];
        int left = 0;
        int right = 0;
        // The owner and type parts are base-36 numbers that are used as keys again.
        right = descriptor.indexOf('\b', left);
        Class oclass = resolveClass(Long.parseLong(descriptor.substring(left, right), 36));
        left = right + 1;
        // 8 is the character code of '\b', the same separator searched for above.
        right = descriptor.indexOf(8, left);
        String fieldName = descriptor.substring(left, right);
        left = right + 1;
        Class ftype = resolveClass(Long.parseLong(descriptor.substring(left), 36));
        Class OWNER = oclass;
        // Searches declared fields and then interfaces, climbing superclasses until
        // java.lang.Object has been checked.
        while( true ) {
          field = findDeclaredField(OWNER, fieldName, ftype);
          if( field != null ) {
            constants[rawSlot] = field;
            return field;
          }
          Class[] interfaces = OWNER.getInterfaces();
          if( interfaces != null ) {
            for( int i = 0; i < interfaces.length; i++ ) {
              field = findField(interfaces[i], fieldName, ftype);
              if( field != null ) {
                constants[rawSlot] = field;
                return field;
              }
            }
          }
          if( OWNER.getName().equals("java.lang.Object") ) {
            break;
          }
          OWNER = OWNER.getSuperclass();
          // When an owner has no superclass, the search goes on from a class resolved from a fixed
          // key.
          if( OWNER == null ) {
            OWNER = resolveClass(253357881066439L);
          }
        }
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException in ").append(oclass.getName()).append(' ').append(ftype.getName());
        buf.append(' ').append(fieldName);
        throw new RuntimeException(buf.toString());
      } else {
        return (Field) entry;
      }
    }

    /**
     * Same as linkSiteString, but with its own site in cell 1.
     */
    private static String linkString(int id, long indexKey) {
      CallLinkage holder = CallLinkage.cells.get(1);
      if( holder == null ) {
        try {
          CallSite site = (CallSite) CallLinkage.site(siteBootstrap(), MethodHandles.lookup(), "", stringSiteType());
          holder = CallLinkage.keep(1, site, null);
        } catch( LinkageError err ) {
          holder = CallLinkage.keep(1, null, err);
        }
      }
      try {
        return (String) ((CallSite) holder.get()).getTarget().invokeExact(id, indexKey);
      } catch( Throwable exc ) {
        throw CallLinkage.pass(exc);
      }
    }

    /**
     * Parameters and return type are compared by identity, so a subtype or supertype does not
     * match; only the class's own declared methods are searched, in getDeclaredMethods order.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int argc, Class[] argv) {
      Method[] methods = cls.getDeclaredMethods();
      for( int i = 0; i < methods.length; i++ ) {
        Method method = methods[i];
        if( !method.getName().equals(name) || method.getReturnType() != retType ) {
          continue;
        }
        Class[] param = method.getParameterTypes();
        if( param.length != argc ) {
          continue;
        }
        boolean match = true;
        for( int j = 0; j < argc; j++ ) {
          if( param[j] != argv[j] ) {
            match = false;
            break;
          }
        }
        if( match ) {
          return method;
        }
      }
      return null;
    }

    /**
     * Parallel arrays indexed by slot: names holds decoded text, constants holds the stored string
     * or what it resolved to.
     */
    private static final String[] names = new String[5];
    private static final Object[] constants = new Object[5];

    static {
      // Fills the slots before any static lookup can run.
      LayoutPanel.initConstants();
    }

    // Looks the field up on the class and then on all of its interfaces.
    private static Field findField(Class cls, String name, Class ftype) {
      // Interfaces are searched recursively, so inherited interface constants are found depth
      // first.
      Field field = findDeclaredField(cls, name, ftype);
      if( field != null ) {
        return field;
      }
      Class[] interfaces = cls.getInterfaces();
      if( interfaces != null ) {
        for( int i = 0; i < interfaces.length; i++ ) {
          field = findField(interfaces[i], name, ftype);
          if( field != null ) {
            return field;
          }
        }
      }
      return null;
    }

    // The descriptor holds the owner class key, the method name, the parameter type keys and
    // finally the return type key, separated by '\b'.
    private static Method resolveMethod(long indexKey) {
      // Once resolved, the Method replaces the string in its slot.
      Method method = null;
      int rawSlot = decodeSlot(indexKey);
      Object entry = constants[rawSlot];
      if( entry instanceof String ) {
        String descriptor = names[rawSlot];
        int left = 0;
        int right = 0;
        right = descriptor.indexOf('\b', left);
        Class oclass = resolveClass(Long.parseLong(descriptor.substring(left, right), 36));
        left = right + 1;
        right = descriptor.indexOf(8, left);
        String methodName = descriptor.substring(left, right);
        // Counts the separators after the name, so each type key, the last included, has to end
        // with '\b'. Example: two parameter keys and a return key, each terminated, give argc 3
        // and an argv of length 2.
        int argc = -1;
        int pos = right;
        do {
          argc++;
          pos++;
        } while( (pos = descriptor.indexOf('\b', pos)) > -1 );
        Class[] argv = new Class[argc - 1];
        Class type = null;
        left = right + 1;
        right = 0;
        // Every key is resolved in order and the last one is kept in type as the return type.
        for( int i = 0; i < argc; i++ ) {
          right = descriptor.indexOf('\b', left);
          type = resolveClass(Long.parseLong(descriptor.substring(left, right), 36));
          if( i < argc - 1 ) {
            argv[i] = type;
          }
          left = right + 1;
        }
        Class OWNER = oclass;
        // First pass checks declared methods on the owner and its superclasses; on a null
        // superclass it resolves the fixed key and stops.
        while( true ) {
          method = findDeclaredMethod(OWNER, methodName, type, argv.length, argv);
          if( method != null ) {
            constants[rawSlot] = method;
            return method;
          }
          if( OWNER.getName().equals("java.lang.Object") ) {
            break;
          }
          OWNER = OWNER.getSuperclass();
          if( OWNER == null ) {
            resolveClass(253357881066439L);
            break;
          }
        }
        // Second pass searches the interfaces of the owner and of each superclass, falling back to
        // the fixed-key class when the superclass is null.
        OWNER = oclass;
        while( true ) {
          Class[] interfaces = OWNER.getInterfaces();
          if( interfaces != null ) {
            for( int i = 0; i < interfaces.length; i++ ) {
              method = findMethod(interfaces[i], methodName, type, argv.length, argv);
              if( method != null ) {
                constants[rawSlot] = method;
                return method;
              }
            }
          }
          if( OWNER.getName().equals("java.lang.Object") ) {
            break;
          }
          OWNER = OWNER.getSuperclass();
          if( OWNER == null ) {
            OWNER = resolveClass(253357881066439L);
          }
        }
        // The message lists owner, return type, name and the parameter names separated by commas.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(oclass.getName()).append(' ').append(type.getName());
        buf.append(' ').append(methodName).append('(');
        int i = 0;
        while( i < argc - 1 ) {
          buf.append(argv[i].getName());
          if( ++i < argc - 1 ) {
            buf.append(", ");
          }
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
      } else {
        return (Method) entry;
      }
    }

    /**
     * Matches the name and the exact field type; only fields the class itself declares are
     * checked.
     */
    private static Field findDeclaredField(Class cls, String name, Class ftype) {
      Field[] fields = cls.getDeclaredFields();
      for( int i = 0; i < fields.length; i++ ) {
        Field field = fields[i];
        if( field.getName().equals(name) && field.getType() == ftype ) {
          return field;
        }
      }
      return null;
    }

    // Caches linked call sites and handles, or the linkage error that occurred.
    private static final class CallLinkage {
      /**
       * Four cells: 0 call-linking handle, 1 linkString site, 2 site bootstrap handle, 3
       * linkSiteString site.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static CallLinkage keep(int id, Object value, LinkageError error) {
        // compareAndSet lets the first stored holder win; a thread that loses the race gets the
        // winner's holder back.
        cells.compareAndSet(id, null, new CallLinkage(value, error));
        return cells.get(id);
      }

      Object get() {
        // A stored error is thrown again on every access, so a failed link is never retried.
        if( error != null ) {
          throw error;
        }
        return value;
      }

      /**
       * An existing LinkageError cause is reused; otherwise the exception type picks the error,
       * with IncompatibleClassChangeError as the default. The three checked types are unrelated,
       * so at most one replaces it.
       */
      static LinkageError failure(ReflectiveOperationException exc) {
        Throwable cause = exc.getCause();
        if( cause instanceof LinkageError ) {
          return (LinkageError) cause;
        }
        LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
        if( exc instanceof IllegalAccessException ) {
          error = new IllegalAccessError(exc.getMessage());
        }
        if( exc instanceof NoSuchMethodException ) {
          error = new NoSuchMethodError(exc.getMessage());
        }
        if( exc instanceof NoSuchFieldException ) {
          error = new NoSuchFieldError(exc.getMessage());
        }
        // The new error's cause is the original cause when present, else the exception itself.
        error.initCause(exc.getCause() == null ? exc : exc.getCause());
        return error;
      }

      /**
       * args[2] must be the expected MethodType; a result that is not a CallSite, or whose target
       * type differs, fails. Errors pass through and other throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle handle, Object... args) {
        try {
          Object value = handle.invokeWithArguments(args);
          if( !(value instanceof CallSite) ) {
            throw new ClassCastException();
          }
          if( !((CallSite) value).getTarget().type().equals(args[2]) ) {
            throw new WrongMethodTypeException();
          }
          return value;
        } catch( Error err ) {
          throw err;
        } catch( Throwable exc ) {
          throw new BootstrapMethodError(exc);
        }
      }

      /**
       * The handle needs at least two parameters with Lookup first; the result is passed through
       * an identity handle of the class in args[2], which checks it against that class.
       */
      static Object constant(MethodHandle handle, Object... args) {
        try {
          if( handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class ) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class) args[2]).invoke(handle.invokeWithArguments(args));
        } catch( Error err ) {
          throw err;
        } catch( Throwable exc ) {
          throw new BootstrapMethodError(exc);
        }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, for use inside CallLinkage.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exc) throws T {
        throw (T) exc;
      }
    }
}
