/*
 * Draws a small interactive square panel that holds one child widget, and fetches its overlay text
 * through a reflective call-site scheme kept in the same class. On each paint the panel moves the
 * child one unit inside its own corner. When the overlay flag is set, it also draws a small bar
 * and centered text whose colors come from two gradients, which are reset when the pointer is away
 * or the panel is reset. The text comes from invokeSite: the first call through a lazily made
 * mutable call site decodes a table entry from a long key, resolves the named class and member,
 * builds a method handle for it, installs that handle as the site's target and invokes it. Decoded
 * strings and resolved classes, methods and fields share two parallel static arrays indexed by the
 * key's top bits, and linkage results are stored once per slot in an atomic array.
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

import org.jetbrains.annotations.Nullable;

/**
 * Extends Component2 and overrides its paint, refresh, reset and preferred-size hooks.
 */
class ShadowPanel extends Component2 {
   /**
    * Child widget built with this panel as its parent; paint places it one unit right of and below
    * the panel's origin before the children are painted.
    */
   private final IndicatorWidget frame;
   /**
    * Built with 0.15 and a range from fully transparent black to the accent color; paint reads its
    * current color for the overlay bar, and onRefresh and onReset reset it.
    */
   private final Gradient background = new Gradient(0.15D, new Color(0, 0, 0, 0), Palette.ACCENT);
   /**
    * Fixed at construction; when false, paint draws only the children and skips the bar and the
    * text.
    */
   private final boolean showOverlay;
   /**
    * Per-entry cache shared by index with stringTable: a slot holds its still-encoded String until
    * a resolver replaces it with the Class, Method or Field it names, and the instanceof String
    * checks in the resolvers depend on that replacement.
    */
   private static final Object[] objectCache = new Object[5];
   /**
    * Same construction as the background gradient but ending in white; its current color is used
    * for the overlay text.
    */
   private final Gradient foreground = new Gradient(0.15D, new Color(0, 0, 0, 0), Color.WHITE);
   /**
    * Decoded form of the objectCache entry at the same index; a null slot means the entry has not
    * been decoded yet, which decodeEntry checks before doing any work.
    */
   private static final String[] stringTable = new String[5];

   static {
      // Must run before any key is resolved, because the resolvers index both arrays directly.
      initTables();
   }

   /**
    * Seeds the cache slots; slot 1 receives a Class object directly and also a preset decoded
    * name, so decodeEntry returns at once for it and resolveClass returns int.class without
    * loading anything.
    */
   private static void initTables() {
      Object[] cache = objectCache;
      cache[0] = "";
      cache[1] = int.class;
      stringTable[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Depth-first search: first the type's own declared methods, then each directly implemented
    * interface in declaration order, recursing into its superinterfaces; it returns the first
    * match, or null when nothing matches.
    */
   private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = type.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method found = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /**
    * Same depth-first order as the method search, applied to declared fields: the type itself
    * first, then each interface and its superinterfaces, returning null when nothing matches.
    */
   private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      }
      Class[] interfaces = type.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field found = findFieldInInterfaces(interfaces[i], name, fieldType);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /**
    * Returns the exception unchanged, so the catch blocks in paint and onRefresh rethrow the very
    * same HookException object.
    */
   private static HookException passThrough(HookException exception) {
      return exception;
   }

   // The descriptor holds the owner class key, the method name and the type keys, separated by char 8;
   // the last type key is the return type, the ones before it are the parameter types.
   private static Method resolveMethod(long key) {
      // Decodes the descriptor on first use; the returned index addresses both arrays.
      int index = decodeEntry(key);
      Object cached = objectCache[index];
      // A String in the slot means the member is not yet resolved; once it is resolved the Method
      // is stored here, and later calls go straight to the cast at the end.
      if (cached instanceof String) {
         String descriptor = stringTable[index];
         int separator = descriptor.indexOf(8);
         // Each class key is a base-36 long that resolveClass turns back into a Class, itself
         // cached under that key's own index.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         // Counts the type keys after the name, each of which must end in a separator; for
         // "owner,name,A,B,R," with char 8 as the comma, the loop finds three separators after the
         // name, so typeCount is 3.
         int typeCount = -1;
         int position = nameEnd;
         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);
         int paramCount;
         // The last type key is the return type, so the example above gives two parameters, and a
         // descriptor with one type key gives none.
         Class[] paramTypes = new Class[paramCount = typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;
         // Each parsed key passes through returnType, so after the loop it holds the last key (the
         // return type); the first paramCount keys are also copied into paramTypes.
         for (int i = 0; i < typeCount; i++) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }
            start = end + 1;
         }
         // First pass: the declared methods of the owner and then of each superclass up to Object,
         // so an inherited method resolves to the class that declares it.
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               // Replacing the String with the Method means the next call with this key skips
               // parsing and searching.
               objectCache[index] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               resolveClass(269101198291955L);
               break;
            }
         }
         // Second pass: the interfaces of the owner and of each superclass, which finds interface
         // methods that the class walk cannot see.
         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     objectCache[index] = method;
                     return method;
                  }
               }
            }
            if (searched.getName().equals("java.lang.Object")) {
               break;
            }
            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(269101198291955L);
            }
         }
         // Neither pass matched: the message lists owner, return type, name and comma-separated
         // parameter names, as in "NoSuchMethodException in a.B int f(long, int)".
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;
         while (i < paramCount) {
            message.append(paramTypes[i].getName());
            if (++i < paramCount) {
               message.append(", ");
            }
         }
         message.append(')');
         throw new RuntimeException(message.toString());
      }
      return (Method) cached;
   }

   private static Field resolveField(long key) {
      // A field descriptor has three parts: owner key, name, and a type key that runs to the end
      // of the string with no trailing separator.
      int index = decodeEntry(key);
      Object cached = objectCache[index];
      if (cached instanceof String) {
         String descriptor = stringTable[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         // Unlike resolveMethod, each class level checks its own fields and then its interfaces
         // before moving up, and reaching Object without a match throws at once.
         Class current = owner;
         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               // Caches the Field in place of the String, so later calls with this key return it
               // directly.
               objectCache[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findFieldInInterfaces(interfaces[i], name, fieldType);
                  if (found != null) {
                     objectCache[index] = found;
                     return found;
                  }
               }
            }
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }
            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(269101198291955L);
            }
         }
      }
      return (Field) cached;
   }

   /**
    * Runs on the first call through a site made by createCallSite: the last collected argument is
    * the long key, from which the member handle is built. That handle, cast to the site type,
    * becomes the site's target so later calls go straight to the member, and this first call is
    * answered by spreading the collected arguments into the handle.
    */
   private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = createHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchecked, so the caller sees the member's own
         // exception rather than a wrapper.
         throw sneakyThrow(thrown);
      }
   }

   // The first char of the name selects the kind of member: field getter/setter, static getter/setter,
   // or a virtual, static or special method.
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;
      try {
         MethodHandle handle;
         // Any first char other than the four field kinds selects a method; among methods, 'B' is
         // virtual, 'H' is static and any other char is special.
         if (kind != '\u00d0' && kind != '$' && kind != 'c' && kind != 'm') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'B') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'H') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               // Uses the declaring class as the special caller, which the lookup's access must
               // allow or findSpecial throws.
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == '\u00d0') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '$') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'c') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }
         // Appends an ignored long parameter at the last position so the handle accepts the site's
         // trailing key; a getter of type (Object)String under a site of type (Object,long)String
         // becomes (Object,long)String.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // The message gives the exception class, the member if one was resolved or " null "
         // otherwise, and the exception's text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Builds the child from the filter, marks the panel interactive and registers the child, so
    * super.paint draws it.
    */
   public ShadowPanel(@Nullable ClassFilter2 filter, boolean showOverlay) {
      this.frame = new IndicatorWidget(this, filter);
      this.showOverlay = showOverlay;
      this.setInteractive(true);
      this.addChildren(new Component2[]{this.frame});
   }

   /**
    * Same setup as the filter constructor, with the child built from the element type instead.
    */
   public ShadowPanel(@Nullable ValueHandle elementType, boolean showOverlay) {
      this.frame = new IndicatorWidget(this, elementType);
      this.showOverlay = showOverlay;
      this.setInteractive(true);
      this.addChildren(new Component2[]{this.frame});
   }

   @Override
   public void paint() {
      try {
         // The child is repositioned on each paint before super.paint, so it follows the panel
         // when the panel moves.
         this.frame.setX(this.getX() + 1.0D);
         this.frame.setY(this.getY() + 1.0D);
         super.paint();
         if (this.showOverlay) {
            // The bar is 6 wide and 1 high and starts 5 left of the right edge, so it overhangs
            // that edge by one unit.
            RenderUtils.drawFilledRect(this.getX() + this.getWidth() - 5.0D, this.getY(), 6.0D, 1.0D, this.background.getColor());
            // Centered half a unit left of the bar's start and one unit above the panel's top; the
            // string comes from the linked call site with a fixed id and key.
            Notifications.drawTextCentered(this.foreground.getColor(), (float) (this.getX() + this.getWidth() - 5.5D), (float) (this.getY() - 1.0D), invokeSite(10126, 342022156668734L), 7.0F, 7.0F, false);
         }
      } catch (HookException e) {
         throw passThrough(e);
      }
   }

   @Override
   public void onRefresh() {
      try {
         // While the pointer is away, both gradients are kept in their reset state.
         if (!this.isHovered()) {
            this.background.reset();
            this.foreground.reset();
         }
      } catch (HookException e) {
         throw passThrough(e);
      }
   }

   @Override
   public void onReset() {
      // Unlike onRefresh, resets both gradients without checking hover.
      this.background.reset();
      this.foreground.reset();
   }

   @Override
   public double getPreferredWidth() {
      // Fixed size regardless of the child; height matches, giving a 14 by 14 square.
      return 14.0D;
   }

   @Override
   public double getPreferredHeight() {
      return 14.0D;
   }

   // Decodes the table entry selected by the key on first use; the key also carries the XOR pads.
   private static int decodeEntry(long key) {
      // The top 18 bits select the table slot; a key of 3L << 46 selects slot 3.
      int index = (int) (key >>> 46);
      // Already decoded: the slot's string is reused as it is.
      if (stringTable[index] != null) {
         return index;
      }
      Object cached = objectCache[index];
      // A slot that already holds a resolved object has nothing left to decode.
      if (!(cached instanceof String)) {
         return index;
      }
      int shift;
      // Bits 42 to 47 pick one of 64 offsets from the fixed table below, with selector 63 taking
      // the default; the top two of these bits are also the lowest two index bits.
      switch ((int) (key >>> 42 & 63L)) {
         case 0:
            shift = 44;
            break;
         case 1:
            shift = 42;
            break;
         case 2:
            shift = 39;
            break;
         case 3:
            shift = 4;
            break;
         case 4:
            shift = 12;
            break;
         case 5:
            shift = 19;
            break;
         case 6:
            shift = 27;
            break;
         case 7:
            shift = 45;
            break;
         case 8:
            shift = 2;
            break;
         case 9:
            shift = 48;
            break;
         case 10:
            shift = 24;
            break;
         case 11:
            shift = 40;
            break;
         case 12:
            shift = 37;
            break;
         case 13:
            shift = 58;
            break;
         case 14:
            shift = 53;
            break;
         case 15:
            shift = 0;
            break;
         case 16:
            shift = 13;
            break;
         case 17:
            shift = 26;
            break;
         case 18:
            shift = 34;
            break;
         case 19:
            shift = 50;
            break;
         case 20:
            shift = 55;
            break;
         case 21:
            shift = 52;
            break;
         case 22:
            shift = 62;
            break;
         case 23:
            shift = 7;
            break;
         case 24:
            shift = 43;
            break;
         case 25:
            shift = 35;
            break;
         case 26:
            shift = 21;
            break;
         case 27:
            shift = 61;
            break;
         case 28:
            shift = 6;
            break;
         case 29:
            shift = 11;
            break;
         case 30:
            shift = 41;
            break;
         case 31:
            shift = 30;
            break;
         case 32:
            shift = 31;
            break;
         case 33:
            shift = 33;
            break;
         case 34:
            shift = 8;
            break;
         case 35:
            shift = 20;
            break;
         case 36:
            shift = 23;
            break;
         case 37:
            shift = 16;
            break;
         case 38:
            shift = 51;
            break;
         case 39:
            shift = 29;
            break;
         case 40:
            shift = 32;
            break;
         case 41:
            shift = 28;
            break;
         case 42:
            shift = 59;
            break;
         case 43:
            shift = 57;
            break;
         case 44:
            shift = 17;
            break;
         case 45:
            shift = 18;
            break;
         case 46:
            shift = 56;
            break;
         case 47:
            shift = 22;
            break;
         case 48:
            shift = 60;
            break;
         case 49:
            shift = 25;
            break;
         case 50:
            shift = 47;
            break;
         case 51:
            shift = 15;
            break;
         case 52:
            shift = 10;
            break;
         case 53:
            shift = 38;
            break;
         case 54:
            shift = 1;
            break;
         case 55:
            shift = 3;
            break;
         case 56:
            shift = 14;
            break;
         case 57:
            shift = 9;
            break;
         case 58:
            shift = 49;
            break;
         case 59:
            shift = 46;
            break;
         case 60:
            shift = 5;
            break;
         case 61:
            shift = 54;
            break;
         case 62:
            shift = 36;
            break;
         default:
            shift = 63;
            break;
      }
      int offset = shift;
      // Six 7-bit groups from the low 42 bits, most significant first, each reduced by the offset
      // modulo 128; a group of 10 with offset 44 gives 10 - 44 + 128 = 94.
      int[] pads = new int[6];
      for (int i = 0; i < 6; i++) {
         int pad = (int) (key >>> 7 * (5 - i) & 127L) - offset;
         if (pad < 0) {
            pad += 128;
         }
         pads[i] = pad;
      }
      // XORs each char with the pads in turn, cycling every six chars; a zero pad stops decoding
      // at that char and leaves the rest unchanged.
      char[] chars = ((String) cached).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int pad = pads[i % pads.length];
         if (pad == 0) {
            break;
         }
         chars[i] ^= pad;
      }
      // Storing the result makes later calls return at the first check; the encoded String stays
      // in objectCache until a resolver replaces it.
      stringTable[index] = new String(chars);
      return index;
   }

   /**
    * Matches name, return type and each parameter type by identity, so a subtype or boxed type
    * does not match; the first declared match wins, and only this class's own methods are checked.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : type.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               int i = 0;
               while (true) {
                  if (i >= paramCount) {
                     return method;
                  }
                  if (parameterTypes[i] != paramTypes[i]) {
                     break;
                  }
                  i++;
               }
            }
         }
      }
      return null;
   }

   /**
    * Declared fields only, private ones included, matched by name and exact type identity;
    * inherited fields are left to the callers' walks.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      for (Field field : type.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }
      return null;
   }

   /**
    * The generic cast lets a checked throwable escape without a throws clause; the
    * RuntimeException return type lets callers write throw sneakyThrow(t).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Decodes the entry and loads it with Class.forName, caching the Class in place of the String;
    * a loading failure becomes a RuntimeException carrying only the failure's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeEntry(key);
      Object cached = objectCache[index];
      Class type;
      try {
         if (cached instanceof String) {
            type = Class.forName(stringTable[index]);
            objectCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      type = (Class) cached;
      return type;
   }

   /**
    * The site's first target collects all call arguments into an Object[] and passes them, after
    * lookup, site, name and type, to the handle from bootstrapHandle, so the first call does the
    * linking and rebinds the site.
    */
   private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         MethodHandle collector = bootstrapHandle().asCollector(Object[].class, type.parameterCount());
         // explicitCastArguments adapts the collector's Object result and argument types to the
         // site's exact type, as MutableCallSite requires.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collector, 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Looked up once and kept in cell 0; a lookup failure is stored as a LinkageError and thrown by
    * get on this and on each later call, so the lookup is not retried.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            // If two threads race here, keep returns whichever record was stored first, so both
            // use the same handle.
            linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(ShadowPanel.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(0, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches the parameter list and Object result of linkCallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 1 holds one CallSite shared by all callers; it is made from siteBootstrapHandle with
    * type (int,long)String, and each call passes id and key through it.
    */
   private static String invokeSite(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, CallLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }
      try {
         // invokeExact needs the exact static types int, long and String, which the cast to String
         // supplies.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle siteBootstrapHandle() {
      // Cell 2 caches the bootstrap used to make the call site, with the same store-once failure
      // handling as cell 0.
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ShadowPanel.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches the signature of createCallSite: Lookup, name and type in, CallSite out.
    */
   private static MethodType siteBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * CallLinkage.site rejects a made site whose target type differs from this one.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError that replaced it; each cell of the shared
    * array is filled at most once.
    */
   private static final class CallLinkage {
      /**
       * Three cells: 0 for the linking handle, 1 for the call site, 2 for the site bootstrap
       * handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
      final Object value;
      final LinkageError error;

      CallLinkage(Object linkedValue, LinkageError linkageError) {
         this.value = linkedValue;
         this.error = linkageError;
      }

      /**
       * compareAndSet lets only the first store into a cell win; a losing caller gets the winner's
       * record, so all threads see one outcome.
       */
      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored failure is thrown again on each access instead of returning a null value.
            throw this.error;
         }
         return this.value;
      }

      /**
       * Invokes the bootstrap with lookup, name and type, then checks that the result is a
       * CallSite whose target type equals the third argument; Errors pass through unchanged and
       * other throwables are wrapped in BootstrapMethodError.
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
       * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
       * passes the result through an identity handle of the class given as the third argument,
       * which converts it or rejects a value of the wrong type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
       * else maps to IncompatibleClassChangeError.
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
         // Keeps the cause chain: the original's cause if it has one, the original itself
         // otherwise.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as sneakyThrow, so invokeSite passes on the target's own throwable
       * unwrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
