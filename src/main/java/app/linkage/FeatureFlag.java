/*
 * Keeps a named, prioritized, switchable item filter and tests it against a ValueHandle. A
 * disabled flag never matches. Otherwise a slot-number name rule, a registry label lookup and a
 * type id or name comparison are tried in turn, with an optional slot restriction split off the
 * name. Flags are written to and read from JSON objects whose name passes through TextCodec. Class
 * initialization builds a root flag and two fixed preset lists whose names come from lazily linked
 * call sites cached in BootstrapLinkage. A separate static path turns long keys into classes,
 * methods and fields through the shared linkedCache and classNames arrays, which initTable must
 * fill first.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class FeatureFlag implements ItemFilter {
   /**
    * Shared by every instance. The static block sets it to 0, and getStatus turns 0 into 2 and any
    * other value into 0.
    */
   private static int mode;
   /**
    * Text the flag matches on. parseSuffix cuts any suffix off it, so after construction or
    * loadJson it holds only the part before the separator; toJson appends the slot again when
    * writing.
    */
   private String name = "";
   /**
    * Decoded strings, kept at the same index as the linkedCache entry they belong to. decodeIndex
    * fills an index once, and later calls find it non-null and skip the work. Both arrays have
    * five entries, so a key whose top bits give an index of five or more throws
    * ArrayIndexOutOfBoundsException.
    */
   private static final String[] classNames;
   /**
    * Starts true, and matches returns false at once while it is false. After the initializer,
    * setToggled, setActive, toggle and loadJson are the only writers.
    */
   private boolean enabled = true;
   /**
    * A value of -1 means no slot restriction, so a name match counts on its own. Any other value,
    * set by parseSuffix (also through loadJson) or withSlot, must equal the handle's getFlags()
    * for a name match to count.
    */
   private int slot = -1;
   /**
    * Plain stored value that nothing here compares or sorts by. The single-argument constructors
    * set 1, the root flag gets 0, and loadJson may overwrite it.
    */
   private int priority;
   public static FeatureFlag root;
   /**
    * Both lists come from Arrays.asList, so they are fixed-size: set works, but add and remove
    * throw UnsupportedOperationException. The reference is final, while the flags inside stay
    * mutable.
    */
   public static final List<FeatureFlag> extras;
   public static final List<FeatureFlag> standard;
   /**
    * Five entries that start either as a String, meaning unresolved, or as a resolved object.
    * resolveClass, resolveMethod and resolveField replace a String entry with the Class, Method or
    * Field they find, so the type of an entry records whether it still needs resolving.
    */
   private static final Object[] linkedCache = new Object[5];

   static {
      // Allocated before initTable, which writes classNames[1]. linkedCache is already set because
      // its initializer comes before this block in textual order.
      classNames = new String[5];
      // Must run before any key is resolved, since decodeIndex and the resolvers read the entries
      // it writes.
      initTable();
      // The root flag is the only one given priority 0; every flag below goes through the
      // one-argument constructor and so gets priority 1. Each stringAtN call links its own cell on
      // first use, so most string call sites get linked during this block.
      root = new FeatureFlag(stringAt0(277, 344832814566369L), 0);
      // 51 flags built in order from stringAt1 through stringAt51. Each name goes through
      // parseSuffix in the constructor, so a name carrying a suffix also sets that flag's slot.
      standard = Arrays.asList(
         new FeatureFlag[]{
            new FeatureFlag(stringAt1(278, 344832814566369L)),
            new FeatureFlag(stringAt2(279, 344832814566369L)),
            new FeatureFlag(stringAt3(280, 344832814566369L)),
            new FeatureFlag(stringAt4(281, 344832814566369L)),
            new FeatureFlag(stringAt5(282, 344832814566369L)),
            new FeatureFlag(stringAt6(283, 344832814566369L)),
            new FeatureFlag(stringAt7(284, 344832814566369L)),
            new FeatureFlag(stringAt8(285, 344832814566369L)),
            new FeatureFlag(stringAt9(286, 344832814566369L)),
            new FeatureFlag(stringAt10(287, 344832814566369L)),
            new FeatureFlag(stringAt11(288, 344832814566369L)),
            new FeatureFlag(stringAt12(289, 344832814566369L)),
            new FeatureFlag(stringAt13(290, 344832814566369L)),
            new FeatureFlag(stringAt14(291, 344832814566369L)),
            new FeatureFlag(stringAt15(292, 344832814566369L)),
            new FeatureFlag(stringAt16(293, 344832814566369L)),
            new FeatureFlag(stringAt17(294, 344832814566369L)),
            new FeatureFlag(stringAt18(295, 344832814566369L)),
            new FeatureFlag(stringAt19(296, 344832814566369L)),
            new FeatureFlag(stringAt20(297, 344832814566369L)),
            new FeatureFlag(stringAt21(298, 344832814566369L)),
            new FeatureFlag(stringAt22(299, 344832814566369L)),
            new FeatureFlag(stringAt23(300, 344832814566369L)),
            new FeatureFlag(stringAt24(301, 344832814566369L)),
            new FeatureFlag(stringAt25(302, 344832814566369L)),
            new FeatureFlag(stringAt26(303, 344832814566369L)),
            new FeatureFlag(stringAt27(304, 344832814566369L)),
            new FeatureFlag(stringAt28(305, 344832814566369L)),
            new FeatureFlag(stringAt29(306, 344832814566369L)),
            new FeatureFlag(stringAt30(307, 344832814566369L)),
            new FeatureFlag(stringAt31(308, 344832814566369L)),
            new FeatureFlag(stringAt32(309, 344832814566369L)),
            new FeatureFlag(stringAt33(310, 344832814566369L)),
            new FeatureFlag(stringAt34(311, 344832814566369L)),
            new FeatureFlag(stringAt35(312, 344832814566369L)),
            new FeatureFlag(stringAt36(313, 344832814566369L)),
            new FeatureFlag(stringAt37(314, 344832814566369L)),
            new FeatureFlag(stringAt38(315, 344832814566369L)),
            new FeatureFlag(stringAt39(316, 344832814566369L)),
            new FeatureFlag(stringAt40(317, 344832814566369L)),
            new FeatureFlag(stringAt41(318, 344832814566369L)),
            new FeatureFlag(stringAt42(319, 344832814566369L)),
            new FeatureFlag(stringAt43(320, 344832814566369L)),
            new FeatureFlag(stringAt44(321, 344832814566369L)),
            new FeatureFlag(stringAt45(322, 344832814566369L)),
            new FeatureFlag(stringAt46(323, 344832814566369L)),
            new FeatureFlag(stringAt47(324, 344832814566369L)),
            new FeatureFlag(stringAt48(325, 344832814566369L)),
            new FeatureFlag(stringAt49(326, 344832814566369L)),
            new FeatureFlag(stringAt50(327, 344832814566369L)),
            new FeatureFlag(stringAt51(328, 344832814566369L))
         }
      );
      // 28 further flags from stringAt52 through stringAt79, built the same way.
      extras = Arrays.asList(
         new FeatureFlag[]{
            new FeatureFlag(stringAt52(329, 344832814566369L)),
            new FeatureFlag(stringAt53(330, 344832814566369L)),
            new FeatureFlag(stringAt54(331, 344832814566369L)),
            new FeatureFlag(stringAt55(332, 344832814566369L)),
            new FeatureFlag(stringAt56(333, 344832814566369L)),
            new FeatureFlag(stringAt57(334, 344832814566369L)),
            new FeatureFlag(stringAt58(335, 344832814566369L)),
            new FeatureFlag(stringAt59(336, 344832814566369L)),
            new FeatureFlag(stringAt60(337, 344832814566369L)),
            new FeatureFlag(stringAt61(338, 344832814566369L)),
            new FeatureFlag(stringAt62(339, 344832814566369L)),
            new FeatureFlag(stringAt63(340, 344832814566369L)),
            new FeatureFlag(stringAt64(341, 344832814566369L)),
            new FeatureFlag(stringAt65(342, 344832814566369L)),
            new FeatureFlag(stringAt66(343, 344832814566369L)),
            new FeatureFlag(stringAt67(344, 344832814566369L)),
            new FeatureFlag(stringAt68(345, 344832814566369L)),
            new FeatureFlag(stringAt69(346, 344832814566369L)),
            new FeatureFlag(stringAt70(347, 344832814566369L)),
            new FeatureFlag(stringAt71(348, 344832814566369L)),
            new FeatureFlag(stringAt72(349, 344832814566369L)),
            new FeatureFlag(stringAt73(350, 344832814566369L)),
            new FeatureFlag(stringAt74(351, 344832814566369L)),
            new FeatureFlag(stringAt75(352, 344832814566369L)),
            new FeatureFlag(stringAt76(353, 344832814566369L)),
            new FeatureFlag(stringAt77(354, 344832814566369L)),
            new FeatureFlag(stringAt78(355, 344832814566369L)),
            new FeatureFlag(stringAt79(356, 344832814566369L))
         }
      );
      // Leaves mode at 0, so getStatus returns 2 right after class initialization until setMode is
      // called with another value.
      setMode(0);
   }

   // Decodes the cached entry selected by the key in place and returns its index.
   private static int decodeIndex(long key) {
      // The top 18 bits of the key give the index shared by classNames and linkedCache; for
      // example, any key below 2^46 gives index 0.
      int index = (int)(key >>> 46);
      // A non-null decoded string means this index was done earlier or preset by initTable, so the
      // key's other bits are ignored.
      if (classNames[index] != null) {
         return index;
      } else {
         // An entry that is no longer a String has already been resolved to a Class, Method or
         // Field, so there is nothing to decode.
         Object object = linkedCache[index];
         if (!(object instanceof String)) {
            return index;
         } else {
            int rawOffset = 0;
            // Bits 42 to 47 (six bits, values 0 to 63) pick an offset from this fixed table. The
            // top two of those bits are also the low two bits of the index. Value 63 lands in
            // default. The chosen offset is subtracted from every mask below.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  rawOffset = 12;
                  break;
               case 1:
                  rawOffset = 13;
                  break;
               case 2:
                  rawOffset = 23;
                  break;
               case 3:
                  rawOffset = 30;
                  break;
               case 4:
                  rawOffset = 50;
                  break;
               case 5:
                  rawOffset = 63;
                  break;
               case 6:
                  rawOffset = 55;
                  break;
               case 7:
                  rawOffset = 43;
                  break;
               case 8:
                  rawOffset = 5;
                  break;
               case 9:
                  rawOffset = 37;
                  break;
               case 10:
                  rawOffset = 53;
                  break;
               case 11:
                  rawOffset = 19;
                  break;
               case 12:
                  rawOffset = 49;
                  break;
               case 13:
                  rawOffset = 16;
                  break;
               case 14:
                  rawOffset = 14;
                  break;
               case 15:
                  rawOffset = 56;
                  break;
               case 16:
                  rawOffset = 9;
                  break;
               case 17:
                  rawOffset = 2;
                  break;
               case 18:
                  rawOffset = 21;
                  break;
               case 19:
                  rawOffset = 39;
                  break;
               case 20:
                  rawOffset = 33;
                  break;
               case 21:
                  rawOffset = 59;
                  break;
               case 22:
                  rawOffset = 0;
                  break;
               case 23:
                  rawOffset = 1;
                  break;
               case 24:
                  rawOffset = 42;
                  break;
               case 25:
                  rawOffset = 3;
                  break;
               case 26:
                  rawOffset = 38;
                  break;
               case 27:
                  rawOffset = 25;
                  break;
               case 28:
                  rawOffset = 57;
                  break;
               case 29:
                  rawOffset = 28;
                  break;
               case 30:
                  rawOffset = 29;
                  break;
               case 31:
                  rawOffset = 11;
                  break;
               case 32:
                  rawOffset = 15;
                  break;
               case 33:
                  rawOffset = 40;
                  break;
               case 34:
                  rawOffset = 51;
                  break;
               case 35:
                  rawOffset = 35;
                  break;
               case 36:
                  rawOffset = 41;
                  break;
               case 37:
                  rawOffset = 20;
                  break;
               case 38:
                  rawOffset = 61;
                  break;
               case 39:
                  rawOffset = 4;
                  break;
               case 40:
                  rawOffset = 26;
                  break;
               case 41:
                  rawOffset = 32;
                  break;
               case 42:
                  rawOffset = 8;
                  break;
               case 43:
                  rawOffset = 27;
                  break;
               case 44:
                  rawOffset = 17;
                  break;
               case 45:
                  rawOffset = 24;
                  break;
               case 46:
                  rawOffset = 44;
                  break;
               case 47:
                  rawOffset = 22;
                  break;
               case 48:
                  rawOffset = 10;
                  break;
               case 49:
                  rawOffset = 60;
                  break;
               case 50:
                  rawOffset = 31;
                  break;
               case 51:
                  rawOffset = 36;
                  break;
               case 52:
                  rawOffset = 47;
                  break;
               case 53:
                  rawOffset = 7;
                  break;
               case 54:
                  rawOffset = 52;
                  break;
               case 55:
                  rawOffset = 45;
                  break;
               case 56:
                  rawOffset = 18;
                  break;
               case 57:
                  rawOffset = 34;
                  break;
               case 58:
                  rawOffset = 6;
                  break;
               case 59:
                  rawOffset = 62;
                  break;
               case 60:
                  rawOffset = 48;
                  break;
               case 61:
                  rawOffset = 46;
                  break;
               case 62:
                  rawOffset = 54;
                  break;
               default:
                  rawOffset = 58;
            }

            int offset = rawOffset;
            // Six 7-bit fields of the key, each reduced by the offset modulo 128, become XOR
            // masks. For example, a field of 5 with offset 12 gives 5 - 12 = -7, which wraps to
            // 121.
            int[] masks = new int[6];

            for (int i = 0; i < 6; i++) {
               // For i = 0 the shift is 35 and for i = 5 it is 0, so the fields are read from bits
               // 35-41 down to bits 0-6.
               int mask = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               // Adding 128 keeps the mask in 0..127 instead of letting the subtraction go
               // negative.
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            char[] chars = ((String)object).toCharArray();

            // Masks repeat every six characters: the character at position 6 uses masks[0] again.
            for (int i = 0; i < chars.length; i++) {
               int mask = masks[i % masks.length];
               // A zero mask ends the loop at that position, so the rest of the string stays as
               // stored. A field equal to the offset produces such a mask.
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // Only classNames receives the decoded text. linkedCache keeps its String until a
            // resolver replaces it, which is how the resolvers still see the entry as unresolved.
            classNames[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Returns the same instance so calls can be chained; passing -1 removes the slot restriction.
    */
   public FeatureFlag withSlot(int i) {
      this.slot = i;
      return this;
   }

   /**
    * Index 1 starts already resolved to int.class with its name preset, so decodeIndex and
    * resolveClass return it without decoding or loading. The other four entries start as strings,
    * which marks them unresolved.
    */
   private static void initTable() {
      Object[] objects = linkedCache;
      objects[0] = "";
      objects[1] = int.class;
      classNames[1] = "java/lang/Integer";
      objects[2] = "";
      objects[3] = "";
      objects[4] = "";
   }

   /**
    * Looks only at methods declared by owner itself, since getDeclaredMethods leaves out inherited
    * ones. A method must match exactly: same name, the identical return Class, the same count, and
    * each parameter Class identical by ==, so a subtype or boxed type does not match. The first
    * match in reflection order wins, and null means none. parameterTypes must hold at least
    * parameterCount entries.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               int i = 0;

               while (true) {
                  // All parameterCount types compared equal; with a count of zero this holds
                  // straight away.
                  if (i >= parameterCount) {
                     return method;
                  }

                  // One differing parameter rejects this method, and the outer loop moves on to
                  // the next declared one.
                  if (declaredTypes[i] != parameterTypes[i]) {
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
    * Same effect as setActive: both only assign enabled.
    */
   @Override
   public void setToggled(boolean enabled) {
      this.enabled = enabled;
   }

   public static void setMode(int value) {
      mode = value;
   }

   public void setActive(boolean active) {
      this.enabled = active;
   }

   /**
    * The name is stored before parseSuffix runs, because parseSuffix reads and may shorten
    * this.name and set slot. Priority is not touched by it.
    */
   public FeatureFlag(String name, int priority) {
      this.name = name;
      this.priority = priority;
      this.parseSuffix();
   }

   public void setPriority(int priority) {
      this.priority = priority;
   }

   /**
    * Tries owner's own declared methods first, then recurses depth-first into each directly
    * implemented interface in getInterfaces order, returning the first hit. Superclasses are not
    * visited here; resolveMethod walks them itself.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Returns true on the first rule that holds. Returns false on any Exception raised inside,
    * including ones from the handle, the game client or the registry lookup. A disabled flag is
    * false without the handle being read at all.
    */
   public boolean matches(ValueHandle overrideHandle) {
      try {
         if (!this.isOn()) {
            return false;
         } else {
            // Names starting with the prefix from stringAt80, compared in lower case, name an
            // inventory position rather than an item. The text from the fifth character on is read
            // as a 1-based slot number.
            if (this.getName5().toLowerCase().startsWith(stringAt80(263, 344832814566369L))) {
               int slotNumber = 0;

               try {
                  // If that text is not a number, slotNumber stays 0 and the slot rule below is
                  // skipped instead of failing.
                  slotNumber = Integer.parseInt(this.getName5().substring(4));
               } catch (Exception ignored) {
               }

               try {
                  // getSelectedSlot is compared after adding 1, so a slot number of 3 matches when
                  // selected slot 2 is active. On a miss the method falls through to the other
                  // rules rather than returning false.
                  if (slotNumber >= 1 && GameClient.getPlayer().getInventory().getSelectedSlot() + 1 == slotNumber) {
                     return true;
                  }
               } catch (Exception exception) {
                  // wrapException returns the same exception, so this throw reaches the outer
                  // catch and the method returns false.
                  throw wrapException(exception);
               }
            }

            // The registry label is checked first, so a registry entry decides the match even when
            // the handle's value or type is empty.
            if (this.matchesRegistry(overrideHandle)) {
               return true;
            } else if (!overrideHandle.isEmptyValue() && !overrideHandle.getType().isEmpty()) {
               boolean nameMatches = this.matchesName(overrideHandle);
               // With a slot set, a name match also needs slot == getFlags(): slot 2 matches with
               // flags 2 but not with flags 0. With slot -1 the name match alone decides. Without
               // a name match the result is false either way.
               return nameMatches && this.slot != -1 ? this.slot == overrideHandle.getFlags() : nameMatches;
            } else {
               return false;
            }
         }
      } catch (Exception exception) {
         return false;
      }
   }

   @Override
   public String toString() {
      // Gives the name without its suffix, since parseSuffix stripped it; the slot is not shown.
      return this.getName5();
   }

   /**
    * Lowercases the flag name once and accepts either the type's numeric id written in decimal or
    * the type's name for this handle, compared ignoring case. Any Throwable from the type calls
    * leaves unchanged through rethrowUnchecked.
    */
   private boolean matchesName(ValueHandle overrideHandle) {
      try {
         String lowerName = this.getName5().toLowerCase();
         ClassFilter2 type = overrideHandle.getType();

         try {
            // Lets a flag built by FeatureFlag(int) match by id, since that constructor stores
            // String.valueOf of the number.
            if (lowerName.equals(String.valueOf(type.getId()))) {
               return true;
            }
         } catch (RenderException exception) {
            throw wrapException(exception);
         }

         // The id check comes first, and the name lookup runs only when it fails.
         return lowerName.equals(type.getName(overrideHandle).toLowerCase());
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Each of the three properties is optional: a missing key leaves the current name, priority or
    * enabled value unchanged. The presence test and the read of each property use their own
    * stringAtN calls.
    */
   public void loadJson(JsonObject jsonObject) {
      try {
         if (jsonObject.get(stringAt81(269, 344832814566369L)) != null) {
            // Gson's getAsString fails for values that are not primitives; such a failure reaches
            // the caller through rethrowUnchecked.
            this.name = jsonObject.get(stringAt82(270, 344832814566369L)).getAsString();

            try {
               // A name carrying the marker prefix holds TextCodec-encoded text. Only the piece at
               // index 1 of the split is decoded, so input without a second piece throws
               // ArrayIndexOutOfBoundsException, which reaches the caller.
               if (this.name.startsWith(stringAt83(271, 344832814566369L))) {
                  this.name = TextCodec.decode(this.name.split(stringAt84(272, 344832814566369L))[1]);
               }
            } catch (RenderException exception) {
               throw wrapException(exception);
            }

            // Runs after decoding, so a suffix inside the decoded text is split off into slot. A
            // name without the suffix marker leaves slot at its previous value rather than
            // resetting it to -1.
            this.parseSuffix();
         }

         if (jsonObject.get(stringAt85(273, 344832814566369L)) != null) {
            this.priority = jsonObject.get(stringAt86(274, 344832814566369L)).getAsInt();
         }

         if (jsonObject.get(stringAt87(275, 344832814566369L)) != null) {
            this.enabled = jsonObject.get(stringAt88(276, 344832814566369L)).getAsBoolean();
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * A String entry is loaded with Class.forName using the decoded text in classNames, and the
    * resulting Class replaces the String, so later calls return it directly. A load failure
    * becomes a RuntimeException carrying only the original exception's text as its message, with
    * no cause attached.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = linkedCache[index];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(classNames[index]);
            linkedCache[index] = loaded;
            return loaded;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }

      // Reached for entries that were resolved earlier or preset, such as index 1 holding
      // int.class.
      return (Class)cached;
   }

   public int getPriority() {
      return this.priority;
   }

   /**
    * Same search order as findMethodInHierarchy: owner's declared fields, then each direct
    * interface recursively. The first match wins, and null means none.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field found = findFieldInHierarchy(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The descriptor holds owner, name and types separated by char 8; the last type is the return type.
   private static Method resolveMethod(long key) {
      // decodeIndex fills classNames[index] with the descriptor text read below.
      int index = decodeIndex(key);
      Object cached = linkedCache[index];
      // A resolved entry here must be a Method. A key whose index holds a Class or Field would
      // fail this cast.
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = classNames[index];
         int start = descriptor.indexOf(8);
         // The owner part is a base-36 number that is itself a key, resolved recursively through
         // resolveClass and its own cache index.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String methodName = descriptor.substring(start, nameEnd);
         // Counts the type entries after the name. Each entry is terminated by char 8, so the loop
         // counts separators after nameEnd. For types A, B and R each followed by char 8, the
         // count is 3: two parameters and R as return type.
         int typeCount = -1;
         int position = nameEnd;

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         // Holds typeCount - 1 parameters. A descriptor with no type entry would give -1 here and
         // a NegativeArraySizeException.
         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // Every resolved type passes through returnType, so after the loop it holds the last one.
         // Only the first typeCount - 1 types also go into parameterTypes.
         for (int i = 0; i < typeCount; i++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         // First pass: walks the owner's superclass chain by declared methods only, up to and
         // including java.lang.Object.
         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               linkedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // getSuperclass returns null for an interface or primitive owner. The pass then
            // resolves a fixed key through resolveClass and stops, leaving the second pass to
            // search interfaces.
            if (current == null) {
               resolveClass(247594793909587L);
               break;
            }
         }

         // Second pass: for each class up the chain, searches its interfaces recursively, so an
         // interface method is found only after all class-declared candidates failed.
         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method found = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                  if (found != null) {
                     linkedCache[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // When the chain ends without reaching Object, the class from the fixed key takes
            // over. The loop stops only at a class named java.lang.Object.
            if (current == null) {
               current = resolveClass(247594793909587L);
            }
         }

         // Nothing matched. The message lists owner, return type, name and parameter types.
         // Nothing is cached, so the next call with this key searches again.
         StringBuffer stringBuffer = new StringBuffer();
         stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         for (int i = 0; i < parameterTypes.length; i++) {
            stringBuffer.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) {
               stringBuffer.append(", ");
            }
         }

         stringBuffer.append(')');
         throw new RuntimeException(stringBuffer.toString());
      }
   }

   /**
    * The descriptor is owner key, char 8, field name, char 8, type key, with the type key running
    * to the end of the string. A field must match both the name and the exact type Class.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object object = linkedCache[index];
      if (!(object instanceof String)) {
         return (Field)object;
      } else {
         String descriptor = classNames[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         // Each class in the chain is searched by its own declared fields and then its interfaces
         // before moving to the superclass, so the nearest class with a match wins.
         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               linkedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (found != null) {
                     linkedCache[index] = found;
                     return found;
                  }
               }
            }

            // java.lang.Object is itself searched before this check. The walk then ends with a
            // RuntimeException naming owner, type and field, and no cache entry is written.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer stringBuffer = new StringBuffer();
               stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(stringBuffer.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface or primitive owner, switches to the class of
            // a fixed key, as resolveMethod does.
            if (current == null) {
               current = resolveClass(247594793909587L);
            }
         }
      }
   }

   /**
    * Returns -1 when the flag has no slot restriction.
    */
   public int getSlot() {
      return this.slot;
   }

   /**
    * Returns its argument unchanged, so throw wrapException(e) rethrows e itself with its original
    * type and stack trace.
    */
   private static Exception wrapException(Exception exception) {
      return exception;
   }

   /**
    * Appends the slot after a separator when slot is not -1, then writes a prefix followed by the
    * TextCodec encoding of that text. For a name with slot 2, the encoding covers name, separator
    * and 2 together. Priority and enabled are written as a number and a boolean.
    */
   public JsonObject toJson() {
      try {
         JsonObject jsonObject = new JsonObject();
         String encoded = this.name
            + (
               this.slot == -1
                  ? ""
                  : stringAt89(264, 344832814566369L) + this.slot
            );

         try {
            encoded = stringAt90(265, 344832814566369L) + TextCodec.encode(encoded);
         } catch (RenderException exception) {
            throw wrapException(exception);
         }

         // Each of the three property keys comes from its own stringAtN cell.
         jsonObject.addProperty(stringAt91(266, 344832814566369L), encoded);
         jsonObject.addProperty(stringAt92(267, 344832814566369L), this.priority);
         jsonObject.addProperty(stringAt93(268, 344832814566369L), this.enabled);
         return jsonObject;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Priority defaults to 1 for every flag built from a name alone.
    */
   public FeatureFlag(String name) {
      this(name, 1);
   }

   // Links a mutable call site to the resolving invoker, which rebinds it on first call.
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
      MutableCallSite mutableCallSite = new MutableCallSite(methodType);

      try {
         // asCollector packs all of the call's arguments into one Object[]. insertArguments then
         // fixes lookup, site, name and type in front of that array. explicitCastArguments adapts
         // the result to the site's own type so setTarget accepts it. For a call type
         // (Object,long)Object, the first call arrives as a two-element array.
         mutableCallSite.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                  bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name, methodType
               ),
               methodType
            )
         );
         return mutableCallSite;
      } catch (Exception exception) {
         // Failures carry the call name and type in the message and keep the original exception as
         // the cause.
         throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), exception);
      }
   }

   /**
    * Stores the number in decimal, which matchesName compares against the type id.
    */
   public FeatureFlag(int value) {
      this(String.valueOf(value));
   }

   /**
    * A mode of 0 maps to 2, and any other mode maps to 0.
    */
   public static int getStatus() {
      try {
         return getMode() == 0 ? 2 : 0;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Asks the current launcher for the handle's registry entry; no entry means no match. The label
    * and the flag name are both lowercased, so the comparison ignores case. This method has no
    * catch of its own; matches turns its exceptions into false.
    */
   private boolean matchesRegistry(ValueHandle overrideHandle) {
      SymbolRef entry = AppController.current.getLauncher().lookup(overrideHandle);
      return entry != null && entry.getLabel().toLowerCase().equals(this.getName5().toLowerCase());
   }

   /**
    * Builds the rule from the name without its suffix; the slot is not passed on.
    */
   public ClassFilter2 toRule() {
      return ClassFilter2.from(this.getName5());
   }

   @Override
   public boolean isToggled() {
      return this.enabled;
   }

   /**
    * Splits the name at the suffix marker; split treats the marker as a regular expression. The
    * part before becomes the name, and the part after, if it is a whole integer, becomes slot. Any
    * parts after the second are dropped.
    */
   private void parseSuffix() {
      try {
         if (this.name.contains(stringAt94(261, 344832814566369L))) {
            String[] parts = this.name.split(stringAt95(262, 344832814566369L));
            // The name is shortened even when the suffix then proves empty or non-numeric.
            this.name = parts[0];
            // A name ending with the marker leaves split with a single element, because split
            // removes trailing empty strings. This read then throws
            // ArrayIndexOutOfBoundsException, which reaches the constructor's or loadJson's
            // caller.
            String suffix = parts[1];

            try {
               // An empty suffix, as produced by two markers in a row, keeps the current slot.
               if (suffix.isEmpty()) {
                  return;
               }
            } catch (Exception exception) {
               throw wrapException(exception);
            }

            try {
               // A non-numeric suffix is ignored and slot keeps its previous value. A suffix of -1
               // parses normally and clears the restriction.
               this.slot = Integer.parseInt(suffix);
            } catch (Exception ignored) {
            }
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Checks only fields declared by owner itself, with the identical type Class. The first field
    * in reflection order wins, and null means none.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   // The first character of the call name selects getter, setter, static or virtual access.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long key) {
      char kind = name.charAt(0);
      Object object = null;
      Field field = null;
      Method method = null;

      MethodHandle methodHandle;
      try {
         // These four kinds need a Field, found through resolveField with its own cache. The
         // Lookup then checks access for the declaring class, name and type.
         if (kind == 'K' || kind == 'ó' || kind == '$' || kind == 'ü') {
            field = resolveField(key);
            Class fieldOwner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            // 'K' gives an instance getter, 'ó' an instance setter, '$' a static getter, and 'ü' a
            // static setter.
            if (kind == 'K') {
               methodHandle = lookup.findGetter(fieldOwner, fieldName, fieldType);
            } else if (kind == 'ó') {
               methodHandle = lookup.findSetter(fieldOwner, fieldName, fieldType);
            } else if (kind == '$') {
               methodHandle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
            } else {
               methodHandle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class methodOwner = method.getDeclaringClass();
            String methodName = method.getName();
            // The handle type is rebuilt from the Method so it matches exactly what the Lookup
            // expects. Virtual and special handles then take the receiver as an extra first
            // parameter.
            MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            // 'â' binds a virtual call and 'ñ' a static one. Any other character falls to
            // findSpecial with the declaring class as caller, which the Lookup must be allowed to
            // use for that class.
            if (kind == 'â') {
               methodHandle = lookup.findVirtual(methodOwner, methodName, handleType);
            } else if (kind == 'ñ') {
               methodHandle = lookup.findStatic(methodOwner, methodName, handleType);
            } else {
               methodHandle = lookup.findSpecial(methodOwner, methodName, handleType, methodOwner);
            }
         }

         // Each linked call passes its key as a trailing long. dropArguments inserts an ignored
         // long at the last position of the call type, so a handle of type (Object)Object for a
         // call of (Object,long)Object becomes (Object,long)Object.
         return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
      } catch (Exception exception) {
         // The message names the exception class, the member being bound (or null if resolution
         // itself failed) and the exception text. The original is not attached as cause.
         StringBuilder stringBuilder = new StringBuilder();
         stringBuilder.append(exception.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(exception.toString());
         throw new RuntimeException(stringBuilder.toString());
      }
   }

   public static int getMode() {
      return mode;
   }

   /**
    * Returns the name after suffix stripping; every matching rule and toString read it through
    * here.
    */
   public String getName5() {
      return this.name;
   }

   /**
    * The key comes from the last element of the collected arguments and must be a Long. The site
    * is retargeted to the resolved handle before invoking, so later calls through it run the
    * member directly. This first call spreads the same array, key included, into that handle.
    */
   private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) {
      try {
         MethodHandle methodHandle = resolveHandle(lookup, mutableCallSite, name, methodType, (Long)arguments[arguments.length - 1]);
         mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
         return (Object)methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   @Override
   public void toggle() {
      try {
         try {
            // Flips the current value; the RenderException catch only rethrows the same exception.
            this.enabled = !this.enabled;
         } catch (RenderException exception) {
            throw wrapException(exception);
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Stores the text as given. Unlike the constructors and loadJson, it does not run parseSuffix,
    * so a suffix stays part of the name and slot is left unchanged.
    */
   public void setName(String name) {
      this.name = name;
   }

   public boolean isOn() {
      return this.enabled;
   }

   /**
    * T is inferred as RuntimeException at call sites, so a checked Throwable leaves without being
    * declared or wrapped. The method never returns; callers write throw rethrowUnchecked(...) only
    * so the compiler sees the branch end.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
      throw (T)throwable;
   }

   /**
    * Each stringAtN follows this pattern with its own cell, here cell 0, and this one is used
    * once, for the root flag. On first use it links a call site through bootstrapHandle0 with type
    * (int,long)String. keep stores either the site or the LinkageError raised while linking, so a
    * failed link rethrows the same error on every later call.
    */
   private static String stringAt0(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(0, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int,long)String shape, which the String cast and the int
         // and long arguments provide. BootstrapLinkage.site has already checked that the target
         // has that type.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw unchanged, checked or not.
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Looks up a static FeatureFlag method with the (Lookup,String,MethodType)CallSite type and
    * caches the handle in cell 1. A lookup failure is turned into a LinkageError by failure and
    * cached, so every stringAtN sharing this handle fails the same way.
    */
   private static MethodHandle bootstrapHandle0() {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(FeatureFlag.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The shape of a call site bootstrap: lookup, name and type in, CallSite out.
    */
   private static MethodType bootstrapType0() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The type of every string site: an int and a long in, a String out.
    */
   private static MethodType stringType() {
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Uses cell 2, one above its own number, as every helper up to stringAt93 does. Called once,
    * for the first flag of standard.
    */
   private static String stringAt1(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(2, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt2(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(3, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt3(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(4, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt4(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(5, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt5(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(6, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt6(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(7, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt7(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(8, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt8(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(9, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt9(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(10, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt10(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(11, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt11(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(12, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt12(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(13, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt13(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(14, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt14(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(15, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt15(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(16, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt16(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(17, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt17(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(18, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt18(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(19, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt19(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(20);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(20, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(20, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt20(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(21);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(21, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt21(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(22);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(22, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(22, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt22(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(23);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(23, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(23, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt23(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(24);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(24, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(24, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt24(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(25);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(25, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(25, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt25(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(26);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(26, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(26, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt26(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(27);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(27, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(27, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt27(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(28);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(28, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(28, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt28(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(29);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(29, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(29, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt29(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(30);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(30, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(30, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt30(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(31);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(31, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(31, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt31(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(32);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(32, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(32, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt32(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(33);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(33, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(33, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt33(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(34);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(34, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(34, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt34(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(35);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(35, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(35, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt35(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(36);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(36, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(36, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt36(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(37);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(37, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(37, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt37(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(38);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(38, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(38, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt38(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(39);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(39, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(39, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt39(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(40);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(40, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(40, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt40(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(41);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(41, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(41, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt41(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(42);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(42, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(42, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt42(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(43);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(43, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(43, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt43(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(44);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(44, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(44, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt44(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(45);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(45, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(45, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt45(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(46);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(46, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(46, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt46(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(47);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(47, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(47, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt47(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(48);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(48, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(48, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt48(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(49);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(49, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(49, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt49(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(50);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(50, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(50, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt50(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(51);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(51, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(51, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 52, for the last flag of standard.
    */
   private static String stringAt51(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(52);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(52, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(52, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 53, for the first flag of extras.
    */
   private static String stringAt52(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(53);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(53, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(53, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt53(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(54);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(54, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(54, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt54(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(55);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(55, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(55, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt55(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(56);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(56, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(56, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt56(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(57);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(57, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(57, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt57(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(58);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(58, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(58, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt58(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(59);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(59, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(59, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt59(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(60);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(60, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(60, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt60(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(61);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(61, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(61, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt61(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(62);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(62, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(62, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt62(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(63);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(63, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(63, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt63(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(64);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(64, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(64, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt64(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(65);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(65, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(65, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt65(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(66);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(66, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(66, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt66(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(67);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(67, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(67, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt67(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(68);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(68, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(68, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt68(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(69);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(69, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(69, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt69(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(70);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(70, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(70, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt70(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(71);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(71, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(71, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt71(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(72);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(72, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(72, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt72(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(73);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(73, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(73, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt73(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(74);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(74, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(74, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt74(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(75);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(75, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(75, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt75(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(76);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(76, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(76, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt76(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(77);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(77, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(77, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt77(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(78);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(78, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(78, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt78(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(79);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(79, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(79, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 80, for the last flag of extras.
    */
   private static String stringAt79(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(80);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(80, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(80, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 81 and supplies the prefix that matches tests lowercased names against. It links on
    * the first matches call rather than during class initialization.
    */
   private static String stringAt80(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(81);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(81, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(81, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * stringAt81 through stringAt88 use cells 82 to 89. They supply the property keys, marker and
    * separator read by loadJson, and link on its first call.
    */
   private static String stringAt81(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(82);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(82, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(82, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt82(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(83);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(83, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(83, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt83(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(84);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(84, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(84, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt84(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(85);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(85, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(85, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt85(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(86);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(86, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(86, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt86(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(87);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(87, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(87, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt87(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(88);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(88, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(88, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt88(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(89);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(89, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(89, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 90 and supplies the separator toJson places before the slot number.
    */
   private static String stringAt89(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(90);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(90, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(90, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 91 and supplies the prefix toJson places before the encoded name.
    */
   private static String stringAt90(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(91);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(91, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(91, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * stringAt91 through stringAt93 use cells 92 to 94 and hold the three property keys written by
    * toJson.
    */
   private static String stringAt91(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(92);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(92, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(92, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt92(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(93);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(93, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(93, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   private static String stringAt93(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(94);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(94, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(94, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 95 and looks up a static FeatureFlag method of the shape given by
    * bootstrapInvokeType, which bootstrapCallSite installs as the first target of each mutable
    * site. A lookup failure is cached as a LinkageError, and get rethrows it on each later call.
    */
   private static MethodHandle bootstrapHandle1() {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(95);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(
               95, MethodHandles.lookup().findStatic(FeatureFlag.class, "", bootstrapInvokeType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinkage.keep(95, null, BootstrapLinkage.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(95, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches invokeLinked's parameter list: lookup, site, name, type and the collected arguments,
    * returning Object.
    */
   private static MethodType bootstrapInvokeType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Uses cell 96, since cell 95 belongs to bootstrapHandle1, and supplies the marker parseSuffix
    * searches for.
    */
   private static String stringAt94(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(96);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(96, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(96, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   /**
    * Uses cell 97, the last of the 98 cells, and supplies the split pattern parseSuffix uses.
    */
   private static String stringAt95(int index, long seed) {
      BootstrapLinkage linked = BootstrapLinkage.cells.get(97);
      if (linked == null) {
         try {
            linked = BootstrapLinkage.keep(97, BootstrapLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinkage.keep(97, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw BootstrapLinkage.pass(thrown);
      }
   }

   // Caches each lazily linked call site or handle, or the error raised while linking it.
   private static final class BootstrapLinkage {
      /**
       * Holds 98 cells, indices 0 to 97, each used by exactly one helper in FeatureFlag. An empty
       * cell means not yet linked.
       */
      static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(98);
      /**
       * The linked call site or method handle; null when linking failed.
       */
      final Object value;
      /**
       * Non-null when linking failed; get rethrows it instead of returning value.
       */
      final LinkageError error;

      BootstrapLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs the new entry only while the cell is still empty, and the read that
       * follows returns whichever entry is stored. Threads racing to link the same cell therefore
       * all use the first stored result, even if their own differed.
       */
      static BootstrapLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new BootstrapLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the same stored error object on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Runs a call site bootstrap with lookup, name and type, then requires a CallSite whose
       * target type equals arguments[2], the requested type. The ClassCastException and
       * WrongMethodTypeException raised by those checks are not Errors, so they leave wrapped in
       * BootstrapMethodError like any other non-Error. That wrapper is a LinkageError the
       * stringAtN helpers cache; Errors pass through as they are.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Handles a bootstrap that returns a constant. It requires at least two parameters with
       * Lookup first, invokes the bootstrap, then passes the result through an identity handle for
       * the class in arguments[2], which converts or rejects the value for that type. Failures
       * follow the same Error and BootstrapMethodError rule as site.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective lookup failure to a LinkageError. An existing LinkageError cause is
       * returned as is. Otherwise IllegalAccessException gives IllegalAccessError,
       * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
       * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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
         // The cause is the original's cause when it has one, else the original itself, so the
         // failed lookup's stack is kept.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, used by the stringAtN helpers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
