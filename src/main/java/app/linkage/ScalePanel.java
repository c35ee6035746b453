/*
 * Provides a panel control built on ActionButton that carries a small TextLabel2 indicator, an
 * optional rounded border and a caret part, together with a static linking layer. The instance
 * side keeps its own width and height, places the label in draw() at the right edge when compact
 * or at the left otherwise, and passes typed keys to an optional handler while focused. The static
 * side decodes keyed strings into decodedStrings and turns descriptors into Class, Field and
 * Method objects by walking superclasses and interfaces. It then builds MethodHandles that it
 * installs into MutableCallSites, with CallSiteLinker caching each one-time lookup or its failure
 * in an atomic cell. The label text comes from resolveString during instance field initialisation,
 * so the static initializer must already have filled both tables.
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
import java.util.function.BiConsumer;

public class ScalePanel extends ActionButton {
   /**
    * The label's text is fetched through resolveString's linked call site using an id and a key.
    * The 0.75 is passed to TextLabel2 unchanged.
    */
   protected TextLabel2 layout = new TextLabel2(resolveString(4422, 339845203380178L), 0.75D);
   /**
    * Set once in the constructor. When true, the background is hidden and draw() paints the
    * rounded border.
    */
   private final boolean framed;
   /**
    * Chooses right-side label placement in draw() and picks the offsets used by getHeaderOffset
    * and getInnerHeight.
    */
   private final boolean compact;
   /**
    * This is the panel's own copy of the width, kept up to date by setWidth. getWidth returns it
    * rather than asking the superclass.
    */
   private double width = 110.0D;
   private double height = 20.0D;
   /**
    * This field and the three below only take effect when draw() paints the framed border.
    */
   private float cornerRadius = 2.0F;
   private float borderWidth = 0.75F;
   private boolean shadowVisible = true;
   private boolean hoverEffect = true;
   /**
    * Only stored and returned here. It is null until setSelectionColor is called.
    */
   private Color selectionColor;
   /**
    * When hidden, draw() skips the framed outline even for a framed panel.
    */
   private final Part border = new Part();
   /**
    * Controls whether drawCaret hands off to the superclass.
    */
   private final Part caret = new Part();
   private BiConsumer<Character, Integer> keyHandler;
   /**
    * Holds the decoded text for each slot and is filled lazily by decodeIndex. A non-null entry
    * makes later lookups of that slot return at once.
    */
   private static final String[] decodedStrings;
   /**
    * A per-slot cache shared by all resolvers. A String entry marks a slot that is not yet
    * resolved; after resolution the slot holds the Class, Field or Method object instead.
    */
   private static final Object[] lookupCache = new Object[5];

   /**
    * Scans only the fields declared directly on owner and requires the same name and an identical
    * type. It returns the first match or null, so inherited fields are found only through the
    * callers' hierarchy walks.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields;
      int count = (fields = owner.getDeclaredFields()).length;

      for(int i = 0; i < count; ++i) {
         Field field;
         if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   @Override
   public double getWidth() {
      return this.width;
   }

   @Override
   public void setWidth(double value) {
      // The value goes to the superclass as well as into the local copy that getWidth reads.
      super.setWidth(value);
      this.width = value;
   }

   @Override
   public void setHeight(double value) {
      // The value goes to the superclass as well as into the local copy that getHeight and
      // getContentHeight read.
      super.setHeight(value);
      this.height = value;
   }

   @Override
   public double getHeight() {
      return this.height;
   }

   // The top bits of the key select the slot; bits 42-47 pick an offset taken off the six 7-bit XOR key parts below
   private static int decodeIndex(long key) {
      int index;
      // The slot index is the key shifted right by 46 bits. A slot that is already decoded returns
      // immediately, so each slot is decoded at most once.
      if (decodedStrings[index = (int)(key >>> 46)] != null) {
         return index;
      } else {
         Object encoded;
         // An entry that is not a String has nothing to decode. This covers the Class placed in
         // slot 1 by initStrings and any member that has already been resolved.
         if (!((encoded = lookupCache[index]) instanceof String)) {
            return index;
         } else {
            int selected;
            // Maps the six-bit field to an offset through a fixed table. The default branch covers
            // the one remaining value, 63.
            switch((int)(key >>> 42 & 63L)) {
               case 0:
                  selected = 4;
                  break;
               case 1:
                  selected = 50;
                  break;
               case 2:
                  selected = 42;
                  break;
               case 3:
                  selected = 15;
                  break;
               case 4:
                  selected = 48;
                  break;
               case 5:
                  selected = 6;
                  break;
               case 6:
                  selected = 43;
                  break;
               case 7:
                  selected = 2;
                  break;
               case 8:
                  selected = 47;
                  break;
               case 9:
                  selected = 10;
                  break;
               case 10:
                  selected = 62;
                  break;
               case 11:
                  selected = 35;
                  break;
               case 12:
                  selected = 1;
                  break;
               case 13:
                  selected = 22;
                  break;
               case 14:
                  selected = 8;
                  break;
               case 15:
                  selected = 3;
                  break;
               case 16:
                  selected = 14;
                  break;
               case 17:
                  selected = 59;
                  break;
               case 18:
                  selected = 12;
                  break;
               case 19:
                  selected = 61;
                  break;
               case 20:
                  selected = 33;
                  break;
               case 21:
                  selected = 27;
                  break;
               case 22:
                  selected = 45;
                  break;
               case 23:
                  selected = 21;
                  break;
               case 24:
                  selected = 31;
                  break;
               case 25:
                  selected = 52;
                  break;
               case 26:
                  selected = 55;
                  break;
               case 27:
                  selected = 7;
                  break;
               case 28:
                  selected = 18;
                  break;
               case 29:
                  selected = 11;
                  break;
               case 30:
                  selected = 34;
                  break;
               case 31:
                  selected = 53;
                  break;
               case 32:
                  selected = 16;
                  break;
               case 33:
                  selected = 28;
                  break;
               case 34:
                  selected = 37;
                  break;
               case 35:
                  selected = 57;
                  break;
               case 36:
                  selected = 44;
                  break;
               case 37:
                  selected = 30;
                  break;
               case 38:
                  selected = 9;
                  break;
               case 39:
                  selected = 58;
                  break;
               case 40:
                  selected = 36;
                  break;
               case 41:
                  selected = 51;
                  break;
               case 42:
                  selected = 56;
                  break;
               case 43:
                  selected = 13;
                  break;
               case 44:
                  selected = 39;
                  break;
               case 45:
                  selected = 63;
                  break;
               case 46:
                  selected = 23;
                  break;
               case 47:
                  selected = 20;
                  break;
               case 48:
                  selected = 54;
                  break;
               case 49:
                  selected = 38;
                  break;
               case 50:
                  selected = 5;
                  break;
               case 51:
                  selected = 60;
                  break;
               case 52:
                  selected = 19;
                  break;
               case 53:
                  selected = 0;
                  break;
               case 54:
                  selected = 49;
                  break;
               case 55:
                  selected = 46;
                  break;
               case 56:
                  selected = 25;
                  break;
               case 57:
                  selected = 17;
                  break;
               case 58:
                  selected = 32;
                  break;
               case 59:
                  selected = 26;
                  break;
               case 60:
                  selected = 40;
                  break;
               case 61:
                  selected = 41;
                  break;
               case 62:
                  selected = 29;
                  break;
               default:
                  selected = 24;
            }

            int offset = selected;
            int[] keyParts = new int[6];

            // Splits the low 42 bits into six 7-bit parts, most significant first, and subtracts
            // the offset modulo 128. For example, part bits of 10 with an offset of 15 give -5,
            // which is corrected to 123.
            for(int part = 0; part < 6; ++part) {
               int value;
               if ((value = (int)(key >>> 7 * (5 - part) & 127L) - offset) < 0) {
                  value += 128;
               }

               keyParts[part] = value;
            }

            char[] chars = ((String)encoded).toCharArray();

            // XORs each char with the key parts in rotation. A zero part ends the loop early and
            // leaves the remaining chars unchanged.
            for(int pos = 0; pos < chars.length; ++pos) {
               int mask;
               if ((mask = keyParts[pos % keyParts.length]) == 0) {
                  break;
               }

               chars[pos] = (char)(chars[pos] ^ mask);
            }

            // Storing the result makes later calls for this slot take the early return at the top.
            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   private static void initStrings() {
      // String entries mark slots still awaiting decoding. Slot 1 is instead pre-filled with the
      // primitive int class and a ready decoded name, so decodeIndex and resolveClass return it
      // without any work.
      lookupCache[0] = "";
      lookupCache[1] = Integer.TYPE;
      decodedStrings[1] = "java/lang/Integer";
      lookupCache[2] = "";
      lookupCache[3] = "";
      lookupCache[4] = "";
   }

   @Override
   public float getHeaderOffset() {
      // The result is 4 + 1, plus 12 only when the label is visible and the panel is not compact.
      // A visible, non-compact panel therefore gives 17, and every other case gives 5.
      try {
         float offset = 0.0F;
         if (this.layout.isVisible()) {
            offset = this.compact ? 0.0F : 12.0F;
         }

         return 4.0F + offset + 1.0F;
      } catch (HookException e) {
         // unwrap returns its argument, so the HookException propagates unchanged.
         throw unwrap(e);
      }
   }

   /**
    * The empty body replaces the superclass behaviour, so no layout clearing runs for this panel.
    */
   @Override
   public void clearLayout() {
   }

   private static Class resolveClass(long key) {
      Object unused = null;
      // If the slot's entry is a String, the decoded name is loaded with Class.forName and the
      // loaded Class replaces the String in the cache. Any other entry is returned as an already
      // resolved Class.
      int index = decodeIndex(key);
      Object cached = lookupCache[index];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(decodedStrings[index]);
            lookupCache[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         // A loading failure becomes a RuntimeException that carries only the exception's text,
         // not the exception as its cause.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   // Descriptor: owner class key, field name and type key, separated by '\b'; keys are base 36
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = lookupCache[index];
      if (cached instanceof String) {
         String descriptor = decodedStrings[index];
         // The first '\b' ends the owner key, which is resolved to a Class recursively through
         // resolveClass.
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         Class current = owner;
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36));

         // Starts at the owner and walks the superclass chain. At each level it checks declared
         // fields first, then each directly implemented interface through findField, and it caches
         // the first hit in the slot.
         while(true) {
            if ((cached = findDeclaredField(current, name, type)) != null) {
               lookupCache[index] = cached;
               return (Field)cached;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  if ((cached = findField(interfaces[i], name, type)) != null) {
                     lookupCache[index] = cached;
                     return (Field)cached;
                  }
               }
            }

            // The walk stops once java.lang.Object itself has been searched.
            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // If getSuperclass returns null before Object is reached, as for an interface owner,
            // the search continues from the class resolved from a fixed key.
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(228484485102409L);
            }
         }

         // Reached only when the walk ends without a match. The message names the owner, the type
         // and the field name.
         StringBuffer message;
         (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
         throw new RuntimeException(message.toString());
      } else {
         return (Field)cached;
      }
   }

   private static String resolveString(int id, long key) {
      CallSiteLinker linked;
      // Cell 0 holds the call site, which is built once through bootstrapHandle. Because keep uses
      // compareAndSet, concurrent first callers all end up with the same stored site or the same
      // stored error.
      if ((linked = (CallSiteLinker)CallSiteLinker.cells.get(0)) == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            // A linkage failure is stored in place of the site, so every later call rethrows that
            // same error from get().
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which stringType supplies and
         // CallSiteLinker.site checks.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows any Throwable as it is, with no wrapping.
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked;
      // Cell 1 caches a handle to a static method of this class with the bootstrapType signature.
      // Reflective failures are turned into LinkageErrors by failure() so they can be stored and
      // rethrown.
      if ((linked = (CallSiteLinker)CallSiteLinker.cells.get(1)) == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ScalePanel.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // This is the standard bootstrap shape: a lookup, a name and a type in, and a CallSite out.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringType() {
      // The (int, long) to String shape of the call site used by resolveString.
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   // Descriptor: owner class key, method name, then parameter type keys and the return type key, each ended by '\b'
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = lookupCache[index];
      if (cached instanceof String) {
         String descriptor = decodedStrings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         Class current = owner;
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         // Counts the separators after the name, one per type key, because every key, including
         // the return type, ends with '\b'. For example, a name followed by int, long and String
         // keys gives typeCount 3 and therefore two parameters.
         int pos = end;
         int typeCount = -1;

         do {
            typeCount++;
         } while((pos = descriptor.indexOf(8, pos + 1)) > -1);

         Class[] parameterTypes;
         int parameterCount = (parameterTypes = new Class[typeCount - 1]).length;
         Class returnType = null;
         start = end + 1;

         // Resolves the keys in order. The last one resolved is left in returnType, and only the
         // first parameterCount keys are stored as parameters.
         for(int i = 0; i < typeCount; ++i) {
            end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         // The first pass checks only methods declared on the owner and its superclasses, up to
         // java.lang.Object.
         while(true) {
            if ((cached = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes)) != null) {
               lookupCache[index] = cached;
               return (Method)cached;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(228484485102409L);
               break;
            }
         }

         // The second pass starts again at the owner and checks the interfaces of each class in
         // the chain. It recurses into superinterfaces through findMethod.
         current = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  if ((cached = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                     lookupCache[index] = cached;
                     return (Method)cached;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // A null superclass does not end this pass. The search continues from the class
            // resolved from the fixed key.
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(228484485102409L);
            }
         }

         // Reached only when both passes fail. The message lists the owner, return type, name and
         // parameter types.
         StringBuffer message;
         (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int param = 0; param < parameterCount; ++param) {
            message.append(parameterTypes[param].getName());
            if (param + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The trailing argument of every linked call is the long key that identifies the target
         // member.
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, name, type, key);
         MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
         // Retargeting the site means that later calls go straight to the resolved member instead
         // of passing through this method again.
         site.setTarget(target);
         // The current call is completed by spreading the collected arguments, including the key,
         // into the uncast handle.
         MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
         return spreader.invoke(arguments);
      } catch (Throwable thrown) {
         // sneakyThrow rethrows the original throwable, whether checked or not, without wrapping
         // it.
         throw sneakyThrow(thrown);
      }
   }

   // The first character of the name selects a getter, setter, static getter or static setter, else a virtual, static or special method
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object unused = null;
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         // Any kind outside the four field kinds is treated as a method. 103 selects findVirtual,
         // 224 selects findStatic, and every other value selects findSpecial with the owner as the
         // caller class.
         if (kind != 210 && kind != 119 && kind != 208 && kind != 213) {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 103) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 224) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            // 210 selects a getter, 119 a setter, 208 a static getter, and the remaining kind,
            // 213, a static setter.
            if (kind == 210) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 119) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 208) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // Adds an ignored long parameter in the last position so the handle accepts the trailing
         // key that the call site passes.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
         return handle;
      } catch (Exception e) {
         // The message reports the exception class, the field or method resolved so far (if any),
         // and the exception text.
         StringBuilder message;
         (message = new StringBuilder()).append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   public TextLabel2 getLayout() {
      return this.layout;
   }

   @Override
   public double getInnerHeight() {
      try {
         // The result is the bounds width minus a label offset, minus the header offset, minus
         // twice the padding. The label offset is 16 when compact, 4 otherwise, and 0 when the
         // label is hidden. For example, a width of 110 with a visible label, not compact, and
         // padding 2 gives 110 - 4 - 17 - 4 = 85.
         double boundsWidth = this.getBoundsWidth();
         float offset = 0.0F;
         if (this.layout.isVisible()) {
            offset = this.compact ? 16.0F : 4.0F;
         }

         return boundsWidth - offset - this.getHeaderOffset() - this.getPadding() * 2.0F;
      } catch (HookException e) {
         throw unwrap(e);
      }
   }

   public ScalePanel(String name) {
      // Defaults to a compact panel without a frame.
      this(name, true, false);
   }

   public ScalePanel(String name, boolean compact, boolean framed) {
      super(name);
      // The side button is disabled and the label is added as a child. The flags are then stored
      // for draw() and the offset methods to read.
      this.sideButton.setEnabled(false);
      this.addChildren(new Component2[]{this.layout});
      this.compact = compact;
      this.framed = framed;
      // Only framed panels hide their background. Otherwise the superclass setting is left as it
      // is.
      if (framed) {
         this.setBackgroundVisible(false);
      }

   }

   /**
    * Matches on the name, an identical return type and the exact parameter types compared by
    * identity. The inner loop stops at the first type that differs, and only a full run to
    * parameterCount counts as a match.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods;
      int count = (methods = owner.getDeclaredMethods()).length;

      for(int i = 0; i < count; ++i) {
         Method method;
         if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes;
            if ((actualTypes = method.getParameterTypes()).length == parameterCount) {
               int param;
               for(param = 0; param < parameterCount && actualTypes[param] == parameterTypes[param]; ++param) {
               }

               if (param == parameterCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches depth first: the fields declared on owner, then each interface in declaration order
    * together with its superinterfaces.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field;
      if ((field = findDeclaredField(owner, name, type)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((field = findField(interfaces[i], name, type)) != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Searches depth first, like findField: the methods declared on owner, then each interface with
    * its superinterfaces.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               if ((method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static HookException unwrap(HookException exception) {
      // Returns the exception unchanged; callers throw the result.
      return exception;
   }

   /** A drawn part of the field that can be hidden. */
   public static final class Part {
      private boolean visible = true;

      public boolean isVisible() {
         return this.visible;
      }

      public void setVisible(boolean visible) {
         this.visible = visible;
      }
   }

   public void setCornerRadius(float cornerRadius) {
      // Passed as the corner radius to drawRoundedRectGlow and takes effect at the next draw.
      this.cornerRadius = cornerRadius;
   }

   public void setBorderWidth(float borderWidth) {
      this.borderWidth = borderWidth;
   }

   public void setShadowVisible(boolean shadowVisible) {
      // When false, draw() passes 0 instead of 1 as the final glow argument.
      this.shadowVisible = shadowVisible;
   }

   public void setHoverEffect(boolean hoverEffect) {
      // When true, a hovered panel draws its border in the darker accent colour.
      this.hoverEffect = hoverEffect;
   }

   public void setMargin(double margin) {
      // Maps to padding, which draw() and getInnerHeight subtract on both sides.
      this.setPadding(margin);
   }

   public void setOpaque(boolean opaque) {
      this.setBackgroundVisible(opaque);
   }

   public void setDisabled(boolean disabled) {
      // Inverts the flag, because the superclass takes an enabled flag.
      this.setEnabled(!disabled);
   }

   public Part getBorder() {
      return this.border;
   }

   public void setBorderVisible(boolean visible) {
      // Has a visible effect only on framed panels, since draw() returns early otherwise.
      this.border.setVisible(visible);
   }

   public double getContentHeight() {
      // Returns the locally stored height kept by setHeight.
      return getHeight();
   }

   public Part getCaret() {
      return this.caret;
   }

   public Color getSelectionColor() {
      return this.selectionColor;
   }

   public void setSelectionColor(Color selectionColor) {
      this.selectionColor = selectionColor;
   }

   /** Runs after each key the field takes, with the typed character and the key code. */
   public void setKeyHandler(BiConsumer<Character, Integer> keyHandler) {
      this.keyHandler = keyHandler;
   }

   @Override
   public void keyTyped(char character, int key) {
      super.keyTyped(character, key);
      // The handler runs after the superclass has processed the key and only while the panel is
      // focused. A null handler is skipped.
      if (this.keyHandler != null && this.isFocused()) {
         this.keyHandler.accept(character, key);
      }
   }

   @Override
   public void drawCaret(TextRenderer renderer, double x, double y) {
      // Hiding the caret part suppresses caret drawing entirely.
      if (this.caret.isVisible()) {
         super.drawCaret(renderer, x, y);
      }
   }

   @Override
   public void draw() {
      try {
         // In compact mode the 8-wide label sits at the right edge, inset by the padding plus 14;
         // otherwise it sits the padding plus 5 from the left. With x 0, bounds width 110 and
         // padding 2, the label x is 94 when compact and 7 otherwise.
         if (this.compact) {
            this.layout.setX(this.getX() + this.getBoundsWidth() - this.getPadding() - 8.0D - 6.0D);
         } else {
            this.layout.setX(this.getX() + this.getPadding() + 5.0D);
         }

         this.layout.setY(this.getY());
         this.layout.setHeight(this.getBoundsHeight());
         this.layout.setWidth(8.0D);
         // The label is positioned on every draw. The border is painted only for framed panels
         // whose border part is visible.
         if (!this.framed || !this.border.isVisible()) {
            return;
         }

         this.setColor(Palette.background);
         // The rectangle is inset horizontally by the padding, and vertically by half the inset at
         // the top and half at the bottom.
         double x = this.getX() + (double)this.getPadding();
         double y = this.getY() + this.getInset() / 2.0F;
         double w = (double)(this.getBoundsWidth() - this.getPadding() * 2.0F);
         double h = (double)(this.getBoundsHeight() - this.getInset());
         Color color = this.hoverEffect && this.isHovered() ? Palette.accent.darker() : Palette.accent;
         RenderUtils.drawRoundedRectGlow(x, y, w, h, color, this.cornerRadius, this.borderWidth, this.shadowVisible ? 1.0F : 0.0F);
      } catch (HookException e) {
         throw unwrap(e);
      }
   }

   private static MethodHandle invokeHandle() {
      CallSiteLinker linked;
      // Cell 2 caches a handle to a static method of this class with the invokeType signature.
      // bootstrap uses it as every site's first target.
      if ((linked = (CallSiteLinker)CallSiteLinker.cells.get(2)) == null) {
         try {
            linked = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(ScalePanel.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast to T lets a checked Throwable escape without being declared. The method
      // never returns normally.
      throw (T) thrown;
   }

   private static MethodType invokeType() {
      // Matches invokeLinked's parameters: lookup, site, name, type and the collected call
      // arguments.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // The site's first target collects all call arguments into an Object[] and prepends the
         // lookup, site, name and type. The first call therefore runs the invokeType handle, which
         // is meant to retarget the site.
         MethodHandle handle = invokeHandle();
         Object[] leading = new Object[]{lookup, site, name, type};
         handle = handle.asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, leading);
         // explicitCastArguments fits the Object-typed collector to the site's exact type, which
         // CallSiteLinker.site later checks.
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         // Bootstrap failures keep the original exception as the cause and report the name and
         // type.
         throw new RuntimeException(message.append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   static {
      // The array has to exist before initStrings writes slot 1. Both steps run before any
      // instance field initialiser calls resolveString.
      decodedStrings = new String[5];
      initStrings();
   }

   private static final class CallSiteLinker {
      /**
       * Three cells, one each for the string call site, the bootstrap handle and the invokeType
       * handle.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result, and the re-read hands a losing racer the
         // winner's holder.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return (CallSiteLinker)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored failure is rethrown on every access, not only the first.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            // Invokes the bootstrap with the lookup, name and type, and accepts only a CallSite
            // whose target type equals the requested type at arguments[2]. Errors pass through
            // unchanged, and any other throwable becomes a BootstrapMethodError.
            if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a bootstrap with at least two parameters whose first parameter is a Lookup.
            // The result is passed through an identity handle for the class in arguments[2], which
            // casts it to that type.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the exception kind picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         // IncompatibleClassChangeError, with the cause set to the original cause or to the
         // exception itself.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Like sneakyThrow, this rethrows the given throwable unwrapped and never returns.
         throw (T) thrown;
      }
   }
}
