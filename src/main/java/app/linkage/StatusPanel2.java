/*
 * Draws a 20-unit-high status row that summarizes which options of a BooleanArraySetting are
 * enabled, and obtains the text it draws at run time through dynamic call sites. render gathers
 * the enabled primary options into one list and the enabled extra options into another, then draws
 * the combined summary beside an icon and a label. The text fragments render draws come from the
 * stringSiteN helpers. Each helper lazily builds a call site through bootstrap. On its first call,
 * the site goes through invokeBootstrap and linkHandle to look up a method or field handle, then
 * installs that handle as its target. Member lookup decodes descriptors kept in stringTable and
 * resolvedCache via decryptString, then resolveClass, resolveMethod or resolveField, and caches
 * each result back into resolvedCache; LinkageCell keeps every linked handle, call site or link
 * failure in a shared array so each is linked once.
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

public class StatusPanel2 extends ComponentBase {
   /**
    * The field initializer runs right after the super call, so by the time the constructor body
    * runs, timeline already refers to the Accumulator handed to ComponentBase; the cast fails if
    * getModel returns any other type.
    */
   private final Accumulator timeline = (Accumulator)this.getModel();
   /**
    * Source of the toggles that render reads on every frame; assigned once in the constructor.
    */
   private BooleanArraySetting status;
   /**
    * Decoded text per slot, sharing indices with resolvedCache; a non-null entry tells
    * decryptString that the slot needs no further decoding.
    */
   private static final String[] stringTable = new String[5];
   /**
    * Per-slot state: either a String still to be decoded and parsed, or the Class, Method or Field
    * resolved from it once lookup succeeds. Both arrays have five slots, so every key must select
    * an index from 0 to 4.
    */
   private static final Object[] resolvedCache = new Object[5];

   static {
      initStrings();
   }

   /**
    * Seeds the slots before any lookup runs. Slot 1 gets both decoded text and the primitive int
    * class, so resolveClass for that slot returns Integer.TYPE at once without calling
    * Class.forName. Slots 0, 2, 3 and 4 start as String objects with no decoded text, so the first
    * lookup of each goes through the decoding branch.
    */
   private static void initStrings() {
      Object[] cache = resolvedCache;
      cache[0] = "";
      cache[1] = Integer.TYPE;
      stringTable[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Adds the children to the shared model in a fixed order: a resizable panel, a chart layout for
    * the whole setting, then one progress label for each of the three extra options. The row is
    * fixed at 20 units high and cannot shrink below that.
    */
   public StatusPanel2(BooleanArraySetting setting) {
      super(new Accumulator(50.0));
      this.timeline.add(new ResizablePanel(0.0, 2.0), new Object[0]);
      this.timeline.add(new ChartLayout(setting), new Object[0]);
      this.timeline.add(new ProgressLabel(setting.getExtraFirst()), new Object[0]);
      this.timeline.add(new ProgressLabel(setting.getExtraSecond()), new Object[0]);
      this.timeline.add(new ProgressLabel(setting.getExtraThird()), new Object[0]);
      this.status = setting;
      this.setHeight(20.0);
      this.setMinHeight(20.0);
   }

   /**
    * Draws the background box, an icon, a label and a circle, then the summary of enabled options
    * and a trailing fragment near the right edge. Every position is an offset from getX and getY,
    * so the row draws correctly wherever it is placed.
    */
   @Override
   public void render() {
      TextRenderer font = this.getFont(0.8);
      double x;
      double y;
      double width;
      double height;
      Color background;

      try {
         x = this.getX();
         // The box is inset by 2.5 at the top and bottom, and is 5 narrower with x unchanged, so
         // the gap appears on the right side only.
         y = this.getY() + 2.5;
         width = this.getWidth() - 5.0;
         height = this.getHeight() - 5.0;
         background = this.isHovered() ? Palette.highlight : Palette.surface;
      } catch (RenderException e) {
         throw passError(e);
      }

      RenderUtils.drawRoundedRect(x, y, width, height, background, 2.0F, 0.75F, 1.0F);
      Notifications.drawText(Palette.accent, (float)(this.getX() + 8.0), (float)(this.getY() + 7.0), stringSite0(7766, 341604791032293L), 6.0F, 6.0F, false);
      font.drawString(stringSite1(7767, 341604791032293L), this.getX() + 18.0, this.getY() + 7.0, Palette.text);
      RenderUtils.drawCircle(this.getX() + 44.0, this.getY() + 8.0, 5.0, 1.0F, Palette.surface);
      // The order of the three checks fixes the order of the fragments in the summary: first,
      // second, then third primary option.
      String modes = "";
      if (this.status.getPrimaryFirst().isEnabled()) {
         modes = modes + stringSite2(7768, 341604791032293L);
      }

      if (this.status.getPrimarySecond().isEnabled()) {
         modes = modes + stringSite3(7769, 341604791032293L);
      }

      if (this.status.getPrimaryThird().isEnabled()) {
         modes = modes + stringSite4(7770, 341604791032293L);
      }

      boolean anySelected;
      try {
         // anySelected depends only on the primary options, so extras alone never count as a
         // selection.
         anySelected = !modes.isEmpty();
      } catch (RenderException e) {
         throw passError(e);
      }

      String extras = "";
      if (this.status.getExtraFirst().isEnabled()) {
         extras = extras + stringSite5(7771, 341604791032293L);
      }

      if (this.status.getExtraSecond().isEnabled()) {
         extras = extras + stringSite6(7772, 341604791032293L);
      }

      if (this.status.getExtraThird().isEnabled()) {
         extras = extras + stringSite7(7773, 341604791032293L);
      }

      // The prefix is added only when at least one extra is enabled, so with no extras the summary
      // gets nothing from this part.
      if (!extras.isEmpty()) {
         extras = stringSite8(7774, 341604791032293L) + extras;
      }

      String summary = modes + extras;
      // drop the trailing two-character separator
      if (summary.endsWith(stringSite9(7775, 341604791032293L))) {
         summary = summary.substring(0, summary.length() - 2);
      }

      // When no primary option is on, the fallback text replaces the whole summary, including any
      // extras built above. For example, with only the second extra enabled, extras is non-empty
      // but modes is empty, so the fallback is drawn.
      if (!anySelected) {
         summary = stringSite10(7776, 341604791032293L);
      }

      (new TextLabel6(summary, stringSite11(7777, 341604791032293L), 105.0, 0.8, Palette.text, false))
         .draw(this.getX() + 52.0, this.getY() + 7.0);
      // The summary label above starts at x + 52 with a width argument of 105, while this last
      // fragment is placed 20 units in from the right edge no matter how long the summary is.
      font.drawString(stringSite12(7778, 341604791032293L), this.getX() + this.getWidth() - 20.0, this.getY() + 7.0, Palette.text);
   }

   /**
    * Returns its argument unchanged so callers can write throw passError(e); the exception keeps
    * its type and stack trace.
    */
   private static RenderException passError(RenderException e) {
      return e;
   }

   // Decodes the table entry selected by the key in place and returns its index.
   private static int decryptString(long key) {
      // The top 18 bits of the key select the slot. With five slots, any value above 4 throws
      // ArrayIndexOutOfBoundsException.
      int index = (int)(key >>> 46);
      // A slot that already has decoded text, or whose cache entry has been replaced by a resolved
      // member, is returned as is, so each slot is decoded at most once.
      if (stringTable[index] != null) {
         return index;
      } else {
         Object cached = resolvedCache[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 select one of 64 cases. The table maps each selector to an offset
            // between 0 and 63, which is subtracted from every key group below.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 10;
                  break;
               case 1:
                  shift = 3;
                  break;
               case 2:
                  shift = 55;
                  break;
               case 3:
                  shift = 56;
                  break;
               case 4:
                  shift = 63;
                  break;
               case 5:
                  shift = 53;
                  break;
               case 6:
                  shift = 46;
                  break;
               case 7:
                  shift = 24;
                  break;
               case 8:
                  shift = 1;
                  break;
               case 9:
                  shift = 43;
                  break;
               case 10:
                  shift = 13;
                  break;
               case 11:
                  shift = 54;
                  break;
               case 12:
                  shift = 11;
                  break;
               case 13:
                  shift = 8;
                  break;
               case 14:
                  shift = 50;
                  break;
               case 15:
                  shift = 41;
                  break;
               case 16:
                  shift = 16;
                  break;
               case 17:
                  shift = 19;
                  break;
               case 18:
                  shift = 52;
                  break;
               case 19:
                  shift = 61;
                  break;
               case 20:
                  shift = 35;
                  break;
               case 21:
                  shift = 12;
                  break;
               case 22:
                  shift = 38;
                  break;
               case 23:
                  shift = 57;
                  break;
               case 24:
                  shift = 40;
                  break;
               case 25:
                  shift = 45;
                  break;
               case 26:
                  shift = 60;
                  break;
               case 27:
                  shift = 37;
                  break;
               case 28:
                  shift = 27;
                  break;
               case 29:
                  shift = 26;
                  break;
               case 30:
                  shift = 28;
                  break;
               case 31:
                  shift = 49;
                  break;
               case 32:
                  shift = 23;
                  break;
               case 33:
                  shift = 17;
                  break;
               case 34:
                  shift = 30;
                  break;
               case 35:
                  shift = 2;
                  break;
               case 36:
                  shift = 25;
                  break;
               case 37:
                  shift = 51;
                  break;
               case 38:
                  shift = 33;
                  break;
               case 39:
                  shift = 18;
                  break;
               case 40:
                  shift = 6;
                  break;
               case 41:
                  shift = 15;
                  break;
               case 42:
                  shift = 36;
                  break;
               case 43:
                  shift = 62;
                  break;
               case 44:
                  shift = 32;
                  break;
               case 45:
                  shift = 34;
                  break;
               case 46:
                  shift = 14;
                  break;
               case 47:
                  shift = 44;
                  break;
               case 48:
                  shift = 4;
                  break;
               case 49:
                  shift = 31;
                  break;
               case 50:
                  shift = 48;
                  break;
               case 51:
                  shift = 20;
                  break;
               case 52:
                  shift = 39;
                  break;
               case 53:
                  shift = 58;
                  break;
               case 54:
                  shift = 7;
                  break;
               case 55:
                  shift = 21;
                  break;
               case 56:
                  shift = 9;
                  break;
               case 57:
                  shift = 0;
                  break;
               case 58:
                  shift = 22;
                  break;
               case 59:
                  shift = 29;
                  break;
               case 60:
                  shift = 47;
                  break;
               case 61:
                  shift = 59;
                  break;
               case 62:
                  shift = 5;
                  break;
               default:
                  shift = 42;
            }

            // Six 7-bit groups are taken from the low 42 bits, highest first: i = 0 reads bits 35
            // to 41 and i = 5 reads bits 0 to 6. Each group minus the offset is wrapped into
            // 0..127; for example, a group of 5 with an offset of 10 gives -5 and then 123. A
            // single addition of 128 is enough because groups are at most 127 and offsets at most
            // 63.
            int[] keys = new int[6];

            for(int i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (value < 0) {
                  value += 128;
               }

               keys[i] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            // Characters are XORed with the six values in turn, so the seventh character reuses
            // the first value. A value of 0 ends the loop early and leaves the remaining
            // characters unchanged.
            for(int i = 0; i < chars.length; ++i) {
               int value = keys[i % keys.length];
               if (value == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ value);
            }

            // Storing the result in stringTable marks the slot as decoded for all later calls.
            stringTable[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Searches only the methods that owner itself declares, not inherited ones, and matches on
    * exact name, identical return type and identical parameter types in order. The first match in
    * reflection order wins, and null means nothing matched. parameterCount must not exceed
    * parameterTypes.length.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               int j = 0;

               while(j < parameterCount) {
                  if (types[j] != parameterTypes[j]) {
                     break;
                  }

                  ++j;
               }

               if (j >= parameterCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Turns the slot selected by key into a Method and caches it, so later calls for the same slot
    * skip parsing and searching. The decoded descriptor is split on character code 8 into an owner
    * class key in base 36, the method name, and then one base-36 class key per type, each followed
    * by a separator, with the return type last.
    */
   private static Method resolveMethod(long key) {
      int index = decryptString(key);
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = stringTable[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         // Counts the type entries by counting the separators after the name. For a descriptor
         // with one parameter plus a return type, two separators follow the name, so typeCount
         // ends at 2 and parameterCount at 1.
         int typeCount = -1;
         int position = nameEnd;
         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         // the last type in the descriptor is the return type
         Class returnType = null;
         int start = nameEnd + 1;

         // The type keys are resolved in order: the last one resolved stays in returnType, and the
         // earlier ones fill parameterTypes. A type entry without its trailing separator makes
         // indexOf return -1, and substring then throws.
         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         // First pass: the declared methods of the owner and of each superclass up to
         // java.lang.Object. The first hit is cached in the slot and returned.
         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // A null superclass means the walk began at a type that has none, such as an
            // interface; the class for a fixed key is resolved, its result is discarded, and the
            // first pass ends.
            if (current == null) {
               resolveClass(228144084966649L);
               break;
            }
         }

         // Second pass: for the owner and each superclass, the interfaces they implement are
         // searched recursively through findMethod, in the order getInterfaces reports them.
         Class searched = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            searched = searched.getSuperclass();
            if (searched == null) {
               searched = resolveClass(228144084966649L);
            }
         }

         // When neither pass finds a match, the result is an unchecked RuntimeException whose
         // message lists owner, return type, name and parameter types, with two parameters printed
         // as name(A, B).
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(name)
            .append('(');

         for(int i = 0; i < parameterCount; ++i) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Depth-first search of owner's declared methods and then, recursively, of each interface it
    * extends, returning the first match or null. Superclasses are not followed here; only
    * interfaces reach this method in the shown calls.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * Turns the slot selected by key into a Field and caches it. The descriptor holds an owner
    * class key, the field name and a type key, separated by character code 8; unlike a method
    * descriptor, the type key runs to the end of the string with no trailing separator.
    */
   private static Field resolveField(long key) {
      int index = decryptString(key);
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String descriptor = stringTable[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         int nameStart = separator + 1;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
         Class current = owner;

         // Each step checks the current class's own fields, then the fields reachable through its
         // interfaces, before moving on to the superclass. So a field in an interface of a
         // subclass is found before one declared in a superclass.
         while(true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field found = findField(interfaces[i], name, type);
                  if (found != null) {
                     resolvedCache[index] = found;
                     return found;
                  }
               }
            }

            // Reaching java.lang.Object without a match throws; Object's own fields and interfaces
            // have been searched by this point.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(228144084966649L);
            }
         }
      }
   }

   /**
    * Exact match on name and identical type among the fields declared by owner only; returns null
    * if there is none.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * Same depth-first order as findMethod: owner's declared fields first, then each
    * super-interface recursively.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               field = findField(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns the Class for the slot selected by key, loading it with Class.forName on the decoded
    * name the first time and caching the result. A loading failure becomes a RuntimeException
    * carrying only the original's toString, without its cause or stack trace. A non-String cache
    * entry, such as the pre-set int slot, is returned directly as a Class.
    */
   private static Class resolveClass(long key) {
      int index = decryptString(key);
      Object cached = resolvedCache[index];

      Class resolved;
      try {
         if (cached instanceof String) {
            resolved = Class.forName(stringTable[index]);
            resolvedCache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   // Bootstrap for the dynamic call sites: links each site lazily on its first call.
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The site's initial target collects every call argument into an Object[] and prepends
      // lookup, the site itself, the name and the type, which fits the five parameters of
      // bootstrapType0 and of invokeBootstrap. explicitCastArguments converts the Object result
      // back to the site's declared type, so the target type equals the type that LinkageCell.site
      // checks.
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(bootstrapHandle0().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}),
               type
            )
         );
         return site;
      } catch (Exception e) {
         // A failure while building the initial target is reported with the site's name and type,
         // and the original exception is kept as the cause.
         throw new RuntimeException(" : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Parameter list of the first-call handler: lookup, call site, name and type, followed by the
    * call's own arguments packed into one array.
    */
   private static MethodType bootstrapType0() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   /**
    * Looks up the first-call handler once and keeps it in cell 0. A reflective failure is
    * converted by LinkageCell.failure into the matching LinkageError and stored, so every later
    * call rethrows that same error from get instead of retrying.
    */
   private static MethodHandle bootstrapHandle0() {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(0, MethodHandles.lookup().findStatic(StatusPanel2.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(0, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Bootstrap signature: it takes a lookup, a name and a type and returns a CallSite, which
    * matches bootstrap's parameters.
    */
   private static MethodType bootstrapType1() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * Type of every string site that render uses: an int id and a long key in, a String out.
    */
   private static MethodType bootstrapType2() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Builds the site for cell 1 on first use through bootstrapHandle1 and LinkageCell.site, which
    * checks that the target has exactly the (int, long) to String type. invokeExact then needs the
    * String cast and the int and long arguments to match that type with no conversion, or it
    * throws WrongMethodTypeException; anything the target throws passes on unchecked through
    * LinkageCell.pass. render uses the result as the icon text.
    */
   private static String stringSite0(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, stored in cell 3; it supplies the label drawn after the icon. Cells 0 and 2
    * hold the two bootstrap handles, which is why site numbers and cell numbers differ.
    */
   private static String stringSite1(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Same pattern, cell 4; it supplies the fragment for the first primary option. Only the cell
    * index keeps each site's linked target separate from the others.
    */
   private static String stringSite2(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the fallback text that render shows when no primary option is enabled; linked once
    * into cell 12.
    */
   private static String stringSite10(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(12);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(12, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the second argument of the summary's TextLabel6; linked once into cell 13.
    */
   private static String stringSite11(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(13);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(13, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the fragment drawn near the right edge; it uses cell 14, the last of the 15 cells.
    */
   private static String stringSite12(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(14);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(14, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the prefix placed before the extras list; linked once into cell 10.
    */
   private static String stringSite8(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(10);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the text that the end of the summary is compared against before the trim; linked
    * once into cell 11.
    */
   private static String stringSite9(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(11);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the fragment for the second primary option; linked once into cell 5.
    */
   private static String stringSite3(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the fragment for the third primary option; linked once into cell 6.
    */
   private static String stringSite4(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the fragment for the first extra option; linked once into cell 7.
    */
   private static String stringSite5(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the fragment for the second extra option; linked once into cell 8.
    */
   private static String stringSite6(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Supplies the fragment for the third extra option; linked once into cell 9.
    */
   private static String stringSite7(int id, long key) {
      LinkageCell linked = LinkageCell.cells.get(9);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle1(), MethodHandles.lookup(), "", bootstrapType2()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Looks up the bootstrap method once and keeps it in cell 2, where every string site shares it;
    * its type, bootstrapType1, matches bootstrap's parameters. A lookup failure is stored and
    * rethrown on each later call.
    */
   private static MethodHandle bootstrapHandle1() {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(StatusPanel2.class, "", bootstrapType1()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   // The first character of the site name selects the kind of member handle to build.
   private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // The kinds V, ý, P and L are field accesses: instance getter, instance setter, static
         // getter and static setter. Every other kind resolves a method: v gives a virtual handle,
         // M a static one, and any other character a special, non-virtual handle with owner as the
         // caller class.
         if (kind != 'V' && kind != '\u00fd' && kind != 'P' && kind != 'L') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'v') {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 'M') {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'V') {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == '\u00fd') {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 'P') {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The site's type ends with the long key that every call passes along, while the member
         // handle has no such parameter, so a long is added at the last position and ignored. For
         // a site of type (int, long) to String, a static method taking an int and returning
         // String fits after this step.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // The message names the exception class and the member resolved so far, the field checked
         // first, or " null " when resolution itself failed.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
            .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
            .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs on a site's first call. It links the real member handle from the key in the last
    * argument and installs it as the site's target, so later calls go straight to the member. It
    * then completes this first call by spreading the collected arguments into the new handle.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The last argument must be a boxed Long; for the string sites it is the long key that
         // render passes.
         MethodHandle handle = linkHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // The result is returned as Object, and the cast applied in bootstrap converts it to the
         // site's return type.
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Throws any Throwable without declaring it: T is inferred as an unchecked type at the call
    * site, so checked exceptions escape as themselves. It never returns normally; the
    * RuntimeException return type only lets callers write throw rethrowUnchecked(...).
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * One immutable slot per linked item, holding either a value or the LinkageError that linking
    * produced. cells has 15 slots: 0 and 2 for the two bootstrap handles, and the rest for the
    * string sites.
    */
   private static final class LinkageCell {
      static final AtomicReferenceArray<StatusPanel2.LinkageCell> cells = new AtomicReferenceArray<StatusPanel2.LinkageCell>(15);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static StatusPanel2.LinkageCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty slot, so when threads race, the first stored cell
         // wins and every caller gets that same cell back via cells.get. A recorded failure also
         // stays, so linking is never retried.
         cells.compareAndSet(cell, null, new StatusPanel2.LinkageCell(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on each call, so a failed link fails the same way every time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls a bootstrap whose first parameter is a Lookup and converts its result to the Class
       * in arguments[2] through an identity handle. A bootstrap of the wrong shape gives a
       * BootstrapMethodError; Errors pass through unchanged, and any other throwable, including a
       * failed conversion, is wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Calls the bootstrap and checks that it returned a CallSite whose target type equals the
       * MethodType in arguments[2]. The ClassCastException and WrongMethodTypeException thrown
       * here are caught by the last clause and surface as a BootstrapMethodError, which the string
       * sites catch as a LinkageError and store.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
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

      /**
       * Maps a reflective lookup failure to a LinkageError. An existing LinkageError cause is
       * returned as is; otherwise IllegalAccessException becomes IllegalAccessError,
       * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
       * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            // The new error's cause is the exception's own cause when it has one, and otherwise
            // the exception itself.
            Throwable cause = thrown.getCause() != null ? thrown.getCause() : thrown;
            error.initCause(cause);
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked; the string sites use it for anything thrown by
       * invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
