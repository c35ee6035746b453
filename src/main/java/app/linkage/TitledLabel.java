/*
 * A list entry that draws a framed title and subtitle, highlights itself while active and pins a
 * DotWidget child to its right edge to carry an attached action. start marks it active, stop
 * clears that unless hovered, and handleInput flips a separate enabled flag. The static code turns
 * keyed descriptor strings into classes, methods and fields and binds them to mutable call sites
 * through method handles. unscramble decodes a slot's text once, the resolve methods cache
 * reflection objects in resolvedCache, and invokeBootstrap relinks the call site and performs the
 * first call.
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

public class TitledLabel extends Component2 {

   private DotWidget content;
   private String title;
   private String subtitle;
   private int margin = 5;
   /**
    * Set by start and cleared by stop; paint uses it to pick the text colour and to add the accent
    * frame.
    */
   private boolean active;

   @Override
   public void handleInput(CallSiteLinker fb) {
      try {
         // Each call toggles enabled and leaves active unchanged.
         this.enabled = !this.enabled;
      } catch (RenderException r) {
         throw wrap(r);
      }
   }

   public void setEnabled(boolean flag) {
      this.enabled = flag;
   }

   @Override
   public void paint() {
      // Text is drawn at 0.8 scale; the frame is inset 2 from the left and 1 from the top, and is
      // 10 narrower and 2 shorter than the label.
      TextRenderer renderer = getTextRenderer(0.8D);
      double x = this.getX() + 2.0D;
      double y = this.getY() + 1.0D;
      double width = this.getWidth() - 10.0D;
      double height = this.getHeight() - 2.0D;
      Color textColor = this.active?Palette.activeText:Palette.inactiveText;

      RenderUtils.drawRectOutlineDefault(x, y, width, height, Palette.background);
      // The accent outline appears only while active, half a unit lower and one unit smaller in
      // each direction than the base frame.
      if(this.active) {
         RenderUtils.drawRectOutlineDefault(x, y + 0.5D, width - 1.0D, height - 1.0D, Palette.accent);
      }

      // Title and subtitle share an x offset of 8; the subtitle sits 6 lower in a darker shade of
      // the same colour.
      renderer.drawStringPacked(this.title, this.getX() + 8.0D, this.getY() + 3.0D, textColor);
      renderer.drawStringPacked(this.subtitle, this.getX() + 8.0D, this.getY() + 9.0D, textColor.darker());
      // The dot child is repositioned 22 from the right edge and given the full height on every
      // paint, so it follows any move or resize of this label.
      this.content.setX(this.getX() + this.getWidth() - 22.0D);
      this.content.setY(this.getY());
      this.content.setHeight(this.getHeight());
   }

   @Override
   public void start() {
      this.active = true;
   }

   @Override
   public void stop() {
      // A hovered label stays active; it only deactivates when it was active and the pointer is
      // not over it.
      if(!this.active || this.isHovered()) {
         return;
      }

      this.active = false;
   }

   @Override
   public void reset() {
   }

   /**
    * The action goes to the dot child rather than the label, and returning this allows chained
    * calls.
    */
   public TitledLabel add(Task2 action) {
      this.content.setAction(action);
      return this;
   }

   public String getTitle() {
      return this.title;
   }

   public DotWidget getContent() {
      return this.content;
   }

   @Override
   public double getPreferredWidth() {
      return 110.0D;
   }

   @Override
   public double getSpacing() {
      return 17.5D;
   }

   public boolean isActive() {
      return this.active;
   }

   public TitledLabel(String title, String subtitle) {
      // The dot widget's text comes from bootstrapString, which calls through the lazily linked
      // call site kept in cell 0.
      this.content = new DotWidget(bootstrapString(9153, 286164616660698L));
      this.title = title;
      this.subtitle = subtitle;
      this.addChildren(new Component2[]{this.content});
   }

   /**
    * The first character of className picks the kind of handle. Four values select a field getter,
    * setter, static getter or static setter, using the Field from resolveField. Any other value
    * uses the Method from resolveMethod, bound as virtual for 228, static for 234 and special in
    * its owner otherwise. Any failure becomes a RuntimeException naming the member reached, or "
    * null " if none was.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup stringPropertyType, MutableCallSite callSite, String className, MethodType methodType, long key) {
      char kind = className.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if(kind != 193 && kind != 208 && kind != 89 && kind != 231) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

            if(kind == 228) {
               handle = stringPropertyType.findVirtual(owner, name, type);
            } else if(kind == 234) {
               handle = stringPropertyType.findStatic(owner, name, type);
            } else {
               handle = stringPropertyType.findSpecial(owner, name, type, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class c = field.getType();

            if(kind == 193) {
               handle = stringPropertyType.findGetter(owner, name, c);
            } else if(kind == 208) {
               handle = stringPropertyType.findSetter(owner, name, c);
            } else if(kind == 89) {
               handle = stringPropertyType.findStaticGetter(owner, name, c);
            } else {
               handle = stringPropertyType.findStaticSetter(owner, name, c);
            }
         }

         // The site type ends with the long key, so a long parameter is dropped at that last
         // position for the member handle to ignore. For a site type (Object,long) and a getter
         // (Object)T, parameterCount()-1 is 1, giving (Object,long)T.
         return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   // Descriptor entries are separated by '\b': owner, name, parameter types, then the return type.
   private static Method resolveMethod(long key) {
      // unscramble leaves the decoded descriptor in stringCache[index]; resolvedCache[index] stays
      // a String until the Method is found, which is how unresolved slots are told apart.
      int index = unscramble(key);
      Object cached = resolvedCache[index];
      if(cached instanceof String) {
         String descriptor = stringCache[index];
         int ownerEnd = descriptor.indexOf(8);
         // Class keys inside descriptors are base-36 numbers and go through resolveClass, which
         // shares the same slot caches.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         int nameEnd = descriptor.indexOf(8, ownerEnd + 1);
         String name = descriptor.substring(ownerEnd + 1, nameEnd);
         int count = -1;
         int pos = nameEnd;

         // Counts the separators after the name. Every entry, including the last, must be followed
         // by one, so with two parameter types and a return type count is 3 and parameterTypes has
         // length 2.
         do {
            ++count;
            ++pos;
         } while((pos = descriptor.indexOf(8, pos)) > -1);

         Class[] parameterTypes = new Class[count - 1];
         Class returnType = null;
         pos = nameEnd + 1;

         for(int i = 0; i < count; ++i) {
            int next = descriptor.indexOf(8, pos);
            // Each parsed type is written to returnType and all but the last also go into
            // parameterTypes, so after the loop returnType holds the final entry.
            returnType = resolveClass(Long.parseLong(descriptor.substring(pos, next), 36));
            if(i < count - 1) {
               parameterTypes[i] = returnType;
            }

            pos = next + 1;
         }

         // The first pass walks the superclass chain for a declared method with exactly this name,
         // return type and parameter types; the first match is cached and returned.
         Class current = owner;

         while(true) {
            Method found;
            if((found = findDeclaredMethod(current, name, returnType, count - 1, parameterTypes)) != null) {
               resolvedCache[index] = found;
               return found;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               resolveClass(240051338609077L);
               break;
            }
         }

         // The second pass starts again from owner and searches each class's interfaces and,
         // recursively, their superinterfaces.
         current = owner;

         while(true) {
            Class[] interfaces;
            if((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found = TitledLabel.findMethodInInterfaces(interfaces[i], name, returnType, count - 1, parameterTypes);
                  if(found != null) {
                     resolvedCache[index] = found;
                     return found;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(240051338609077L);
            }
         }

         // Reached only after both passes fail; the message lists owner, return type, name and
         // parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
         message.append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(i < count - 1) {
            message.append(parameterTypes[i].getName());
            if(++i < count - 1) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * Runs on the first call through a site. The key is the last argument, and the resolved handle
    * becomes the site's new target, so later calls go straight to the member. This first call is
    * made by spreading the collected argument array into the handle. Any Throwable, checked ones
    * included, is rethrown unchanged through rethrow.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String descriptor, MethodType type, Object ... args) {
      try {
         long key = ((Long)args[args.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, callSite, descriptor, type, key);
         // A MutableCallSite only accepts a target of its own exact type, so explicitCastArguments
         // adapts the handle first.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         Object result = handle.asSpreader(Object[].class, args.length).invoke(args);
         return result;
      } catch (Throwable r) {
         throw rethrow(r);
      }
   }

   /**
    * A slot still holding a String is loaded by name with Class.forName and replaced by the Class;
    * a failure becomes a RuntimeException carrying the original exception's text.
    */
   private static Class resolveClass(long key) {
      int index = unscramble(key);
      Object cached = resolvedCache[index];

      try {
         if(cached instanceof String) {
            cached = Class.forName(stringCache[index]);
            resolvedCache[index] = cached;
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex.toString());
      }

      return (Class)cached;
   }
   /**
    * Both arrays are indexed by the slot that unscramble takes from a key. resolvedCache holds
    * either a String for an unresolved slot or the resolved Class, Method or Field; stringCache
    * holds a slot's decoded text once available.
    */
   private static final Object[] resolvedCache = new Object[5];
   private static final String[] stringCache = new String[5];

   static {
      initConstants();
   }


   /**
    * Seeds the five slots. Slot 1 already holds the int primitive type and its text, so unscramble
    * and resolveClass return it at once; the other slots start as unresolved strings.
    */
   private static void initConstants() {
      String empty = "";
      Object[] resolved = resolvedCache;
      resolved[0] = empty;
      resolved[1] = Integer.TYPE;
      String[] strings = stringCache;
      strings[1]= "java/lang/Integer";
      resolved[2] = empty;
      resolved[3] = empty;
      resolved[4] = empty;
   }

   // Descriptor entries are separated by '\b': owner, name, then the field type.
   private static Field resolveField(long key) {
      // Uses the same caching as resolveMethod; the field type is the third entry and runs to the
      // end of the string.
      int index = unscramble(key);
      Object cached = resolvedCache[index];
      if(cached instanceof String) {
         String descriptor = stringCache[index];
         int ownerEnd = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
         int nameEnd = descriptor.indexOf(8, ownerEnd + 1);
         String name = descriptor.substring(ownerEnd + 1, nameEnd);
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
         Class current = owner;

         // Checks the declared fields of each class, then its interfaces recursively, then moves
         // up the superclass chain. Reaching java.lang.Object without a match throws a
         // RuntimeException naming owner, field type and name.
         while(true) {
            Field found;
            if((found = findDeclaredField(current, name, fieldType)) != null) {
               resolvedCache[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  found = findFieldInInterfaces(interfaces[i], name, fieldType);
                  if(found != null) {
                     resolvedCache[index] = found;
                     return found;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
               message.append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            if((current = current.getSuperclass()) == null) {
               current = resolveClass(240051338609077L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * A depth-first search: the interface itself first, then each superinterface in declaration
    * order; returns null when none declares a match.
    */
   private static Method findMethodInInterfaces(Class type, String name, Class returnType, int count, Class[] parameterTypes) {
      Method found;
      if((found = findDeclaredMethod(type, name, returnType, count, parameterTypes)) != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findMethodInInterfaces(interfaces[i], name, returnType, count, parameterTypes);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // Decodes the string stored for the key once and returns the key's slot index.
   private static int unscramble(long key) {
      // The top 18 bits of the key select the slot. A slot whose text is already in stringCache,
      // or whose resolvedCache entry is no longer a String, is returned without decoding.
      int index = (int)(key >>> 46);
      if(stringCache[index] != null) {
         return index;
      } else {
         Object cached = resolvedCache[index];
         if(!(cached instanceof String)) {
            return index;
         } else {
            int offset = 0;
            // Bits 42 to 47 pick an offset from this fixed table; only a selector of 63 reaches
            // the default.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               offset = 45;
               break;
            case 1:
               offset = 21;
               break;
            case 2:
               offset = 38;
               break;
            case 3:
               offset = 1;
               break;
            case 4:
               offset = 5;
               break;
            case 5:
               offset = 58;
               break;
            case 6:
               offset = 61;
               break;
            case 7:
               offset = 6;
               break;
            case 8:
               offset = 13;
               break;
            case 9:
               offset = 51;
               break;
            case 10:
               offset = 0;
               break;
            case 11:
               offset = 25;
               break;
            case 12:
               offset = 46;
               break;
            case 13:
               offset = 22;
               break;
            case 14:
               offset = 19;
               break;
            case 15:
               offset = 27;
               break;
            case 16:
               offset = 23;
               break;
            case 17:
               offset = 16;
               break;
            case 18:
               offset = 12;
               break;
            case 19:
               offset = 48;
               break;
            case 20:
               offset = 36;
               break;
            case 21:
               offset = 15;
               break;
            case 22:
               offset = 20;
               break;
            case 23:
               offset = 56;
               break;
            case 24:
               offset = 41;
               break;
            case 25:
               offset = 30;
               break;
            case 26:
               offset = 4;
               break;
            case 27:
               offset = 10;
               break;
            case 28:
               offset = 50;
               break;
            case 29:
               offset = 35;
               break;
            case 30:
               offset = 55;
               break;
            case 31:
               offset = 49;
               break;
            case 32:
               offset = 31;
               break;
            case 33:
               offset = 59;
               break;
            case 34:
               offset = 29;
               break;
            case 35:
               offset = 53;
               break;
            case 36:
               offset = 60;
               break;
            case 37:
               offset = 34;
               break;
            case 38:
               offset = 40;
               break;
            case 39:
               offset = 63;
               break;
            case 40:
               offset = 32;
               break;
            case 41:
               offset = 42;
               break;
            case 42:
               offset = 39;
               break;
            case 43:
               offset = 44;
               break;
            case 44:
               offset = 2;
               break;
            case 45:
               offset = 17;
               break;
            case 46:
               offset = 62;
               break;
            case 47:
               offset = 26;
               break;
            case 48:
               offset = 9;
               break;
            case 49:
               offset = 7;
               break;
            case 50:
               offset = 37;
               break;
            case 51:
               offset = 33;
               break;
            case 52:
               offset = 3;
               break;
            case 53:
               offset = 24;
               break;
            case 54:
               offset = 8;
               break;
            case 55:
               offset = 18;
               break;
            case 56:
               offset = 11;
               break;
            case 57:
               offset = 43;
               break;
            case 58:
               offset = 14;
               break;
            case 59:
               offset = 57;
               break;
            case 60:
               offset = 28;
               break;
            case 61:
               offset = 54;
               break;
            case 62:
               offset = 47;
               break;
            default:
               offset = 52;
            }

            // Six 7-bit fields from bits 0 to 41 are each reduced by the offset modulo 128 to give
            // the XOR values; a field of 10 with offset 45 gives 10 - 45 + 128 = 93.
            int shift = offset;
            int[] shifts = new int[6];

            int i;
            int value;
            for(i = 0; i < 6; ++i) {
               value = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if(value < 0) {
                  value += 128;
               }

               shifts[i] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            // Characters are XORed with the six values in turn, repeating every six; the first
            // zero value stops the loop, leaving that character and all later ones as they were.
            for(i = 0; i < chars.length; ++i) {
               value = shifts[i % shifts.length];
               if(value == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ value);
            }

            // Storing the text makes later calls for this slot return at the first check.
            stringCache[index] = new String(chars);
            return index;
         }
      }
   }

   private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
      Field found;
      if((found = findDeclaredField(type, name, fieldType)) != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findFieldInInterfaces(interfaces[i], name, fieldType);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches only fields declared directly on type, with the exact name and the identical Class as
    * type; inherited fields come from the callers' walks.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if(field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Starts true; handleInput toggles it and setEnabled overwrites it.
    */
   private boolean enabled = true;

   // Links the call site to invokeBootstrap, which resolves the real target on first use.
   private static CallSite createCallSite(MethodHandles.Lookup stringPropertyType, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // asCollector packs the site's arguments into an Object[], and insertArguments fixes the
         // lookup, this site, the name and the type in front. Each call then reaches
         // invokeBootstrap with what it needs to relink this same site.
         MethodHandle handle = MethodHandles.insertArguments((MethodHandle)invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{stringPropertyType, site, name, type});
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         StringBuilder message = (new StringBuilder()).append("");
         message.append(" : ").append(name).append(" : ").append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }


   /**
    * Throws the given Throwable through an unchecked generic type, so checked exceptions leave
    * without a throws clause; it never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 holds a shared call site of type (int,long)String, built once from siteHandle. A
    * LinkageError met while building it is stored instead and rethrown by get on this and every
    * later call.
    */
   private static String bootstrapString(int id, long key) {
      TitledLabel.CallSiteCell cell = (TitledLabel.CallSiteCell)TitledLabel.CallSiteCell.cells.get(0);
      if(cell == null) {
         try {
            cell = TitledLabel.CallSiteCell.keep(0, TitledLabel.CallSiteCell.site(siteHandle(), new Object[]{MethodHandles.lookup(), "", stringSiteType()}), null);
         } catch (LinkageError error) {
            cell = TitledLabel.CallSiteCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int,long)String signature, which the String cast and the
         // primitive arguments supply.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw TitledLabel.CallSiteCell.pass(thrown);
      }
   }

   /**
    * Caches in cell 1 the handle to a static bootstrap of type (Lookup,String,MethodType)CallSite.
    * A reflective failure is turned into a matching LinkageError by failure and kept, so every
    * later call rethrows the same error.
    */
   private static MethodHandle siteHandle() {
      TitledLabel.CallSiteCell cell = (TitledLabel.CallSiteCell)TitledLabel.CallSiteCell.cells.get(1);
      if(cell == null) {
         try {
            cell = TitledLabel.CallSiteCell.keep(1, MethodHandles.lookup().findStatic(TitledLabel.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = TitledLabel.CallSiteCell.keep(1, null, TitledLabel.CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = TitledLabel.CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }


   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Uses the same caching as siteHandle, in cell 2, for the handle that createCallSite binds each
    * site to.
    */
   private static MethodHandle invokerHandle() {
      TitledLabel.CallSiteCell cell = (TitledLabel.CallSiteCell)TitledLabel.CallSiteCell.cells.get(2);
      if(cell == null) {
         try {
            cell = TitledLabel.CallSiteCell.keep(2, MethodHandles.lookup().findStatic(TitledLabel.class, "", invokerType()), null);
         } catch (ReflectiveOperationException error) {
            cell = TitledLabel.CallSiteCell.keep(2, null, TitledLabel.CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = TitledLabel.CallSiteCell.keep(2, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokerType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   private static RenderException wrap(RenderException exception) {
      return exception;
   }

   /**
    * Compares the name, the identical return Class, the parameter count and each parameter Class
    * in order; returns the first declared method matching all of them, otherwise null.
    */
   private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int count, Class[] parameterTypes) {
      Method[] methods;
      int length = (methods = clazz.getDeclaredMethods()).length;

      int j;
      for(j = 0; j < length; ++j) {
         Method method;
         if(methods[j].getName().equals(name) && (method = methods[j]).getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if(types.length == count) {
               int k = 0;

               while(true) {
                  if(k >= count) {
                     return method;
                  }

                  if(types[k] != parameterTypes[k]) {
                     break;
                  }

                  ++k;
               }
            }
         }
      }

      return null;
   }


   /**
    * Holds one lazily created value, or the LinkageError met while creating it, in a fixed array
    * of three slots shared by all callers.
    */
   private static final class CallSiteCell {

      static final AtomicReferenceArray<TitledLabel.CallSiteCell> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;


      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static TitledLabel.CallSiteCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first cell stored in a slot; if two threads race, both get
         // back the winner, so every caller sees one result.
         cells.compareAndSet(cell, null, new TitledLabel.CallSiteCell(value, error));
         return (TitledLabel.CallSiteCell)cells.get(cell);
      }

      /**
       * A stored error is thrown on every read, so a failed creation is never retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes a bootstrap and accepts the result only if it is a CallSite whose target type
       * equals the MethodType in arguments[2]. Errors pass through unchanged; any other Throwable
       * is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup, then converts
       * its result to the Class in arguments[2] through an identity handle of that type.
       */
      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause when there is one. Otherwise it maps illegal access, missing
       * method and missing field to their Error counterparts, defaults to
       * IncompatibleClassChangeError and chains the original cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }


      /**
       * The same unchecked rethrow as rethrow, used by bootstrapString.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
