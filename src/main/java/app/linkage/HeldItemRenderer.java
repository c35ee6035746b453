/*
 * A module whose controller switches among three mode holders, with first-person hooks that
 * reposition the held item through GL11 matrix calls and a tick pair that saves and restores the
 * player's use count. Display strings for its settings come from call sites that are linked lazily
 * through method handles. Those handles reach fields and methods through descriptors kept in a
 * small static cache, each decoded from a long key the first time it is needed. The use-count
 * hooks share pendingSlot, and the two render hooks share the GL matrix stack: one pushes and the
 * other pops under the same condition.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class HeldItemRenderer extends GameHost {

   /**
    * Checkbox created with a default of true and read only through isOptionEnabled; it is
    * registered with addSettings next to the controller.
    */
   private final BooleanSetting enabledSetting;
   /**
    * Mode holder passed to the controller as one of its options; it is not registered with
    * addSettings on its own.
    */
   private final ValueHolder2<DamageBoostModule> leftSlot;
   private final ValueHolder2<ModuleBase> rightSlot;
   Sequencer randomSource;
   /**
    * Set by a field initializer, so it exists before the constructor body runs and can be handed
    * to ChoiceGroup.create there; getSubtitle compares the controller's selection against this
    * exact instance.
    */
   private final ValueHolder2<PrimaryHandler> primaryHandler = (new PrimaryHandler(this, decodeSite0(425, 305318690295955L))).toHolder();
   /**
    * Holds the selected mode; built from primaryHandler twice, then leftSlot and rightSlot.
    */
   private final ChoiceGroup controller;
   /**
    * Use count saved by onPlayerTick and written back by onItemUse, where -1 means nothing is
    * waiting. Its starting value is 0, not -1, so a restore that runs before any save writes 0.
    */
   private int pendingSlot;

   /**
    * One slot per cached entry: a String until the entry is resolved, then the Class, Method or
    * Field that replaced it. The resolve methods test instanceof String to pick between decoding
    * and reuse.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded descriptor or class name for each slot; a non-null entry tells decodeIndex that the
    * slot needs no further decoding.
    */
   private static final String[] cacheString = new String[5];

   static {
      // Must run before any resolve call, because every resolve reads the slots filled here.
      initCache();
   }

   @Override
   public String getTitle() {
      // The title follows the controller, so it changes when a different mode is chosen.
      return this.controller.getSelectedName();
   }

   @MethodHint
   public void onPlayerTick(ActionEvent3 event) {
      // A null table together with a game state of 13 is the only combination that gets past the
      // checks below. With a non-null table, the method either returns here or returns at the
      // later null check, so the use count is never touched on that path.
      Action[] screens = ClassIds.getTable();
      int state = GameState.current();
      if(screens == null) {
         if(state != 13) {
            return;
         }
         if(!this.isReady()) {
            return;
         }
         if(event.getPlayer().isBusy()) {
            return;
         }
      } else if(state != 0) {
         return;
      }

      LocalPlayer player = event.getPlayer();
      ValueHandle stack = player.getHeldItem();
      if(screens != null) {
         return;
      }
      // Remember the current use count while a tool is held, then force it to 10
      if(stack.isPresent() && stack.getItem().isOf(Settings.TOOL)) {
         // The count is saved only while a tool is present, but the write of 10 below runs on
         // every call that reaches this point.
         this.pendingSlot = event.getPlayer().getUseCount();
      }
      event.getPlayer().setUseCount(10);
   }

   @Override
   public String getSubtitle() {
      // Compares by reference: when primaryHandler is selected the primary mode's suffix is shown,
      // and any other mode shows the title.
      return this.controller.getSelected() == this.primaryHandler?this.primaryHandler.getValue().getSuffix():this.getTitle();
   }

   private boolean isReady() {
      return false;
   }

   @MethodHint
   public void onItemUse(ScreenDrawEvent event) {
      Action[] screens = ClassIds.getTable();
      int state = GameState.current();
      if(screens == null) {
         if(state != 13) {
            return;
         }
         if(!this.isReady()) {
            return;
         }
         if(event.getPlayer().isBusy()) {
            return;
         }
         // On the null-table path the -1 test below checks pendingSlot rather than the game state.
         // Example: with pendingSlot 7, the count is set to 7 and pendingSlot becomes -1, so the
         // next call stops at the test.
         state = this.pendingSlot;
      }

      // -1 marks that no value is waiting to be restored
      if(state == -1) {
         return;
      }
      // On the non-null-table path the -1 test checked the game state, so pendingSlot is written
      // back whatever it holds.
      event.getPlayer().setUseCount(this.pendingSlot);
      this.pendingSlot = -1;
   }

   public boolean isOptionEnabled() {
      return this.enabledSetting.isChecked();
   }

   public boolean isUsable() {
      // The selected holder is fetched and cast before the enabled check, so a non-ValueHolder2
      // selection fails here even when the module is disabled.
      ValueHolder2 selected = (ValueHolder2)this.controller.getSelected();
      if(!this.isEnabled()) {
         return false;
      } else {
         ModuleBase mode = (ModuleBase)selected.getValue();
         // Once enabled, the result is exactly the mode's canActivate answer.
         return !mode.canActivate()?false:true;
      }
   }

   public ViewFloats findTarget() {
      // Looks for a target with arguments 5.0, 90.0 and true, then checks the same target again
      // with the identical arguments; a failure at either step gives null.
      ViewFloats target = Geometry.findTargetAt(GameClient.getPlayer(), 5.0D, 90.0D, true);
      if(target == null) {
         return null;
      } else {
         return Geometry.isSafeTargetWithin(GameClient.getPlayer(), target, 5.0D, 90.0D, true)?target:null;
      }
   }

   public boolean isHoldingTool() {
      // False when a screen is open, when nothing is held or when the held item is not
      // Settings.TOOL; true only if none of these applies.
      if(GameClient.getScreen().isOpen()) {
         return false;
      } else if(!GameClient.getPlayer().getHeldItem().isPresent()) {
         return false;
      } else {
         return !GameClient.getPlayer().getHeldItem().getItem().isOf(Settings.TOOL)?false:true;
      }
   }

   @MethodHint
   public void applyHeldTransform(FirstPersonEvent event) {
      // Uses the same gate as onRenderFirstPerson. The push below is popped there under the same
      // use condition, so changing one gate or condition without the other leaves the GL matrix
      // stack unbalanced.
      if(GameState.current() != 15 || !this.isReady()) {
         return;
      }
      if(event.getPlayer().isUsingItem() && event.getPlayer().getUseCount() > 0) {
         GL11.glPushMatrix();
         return;
      }

      // Swing progress is read at the current partial tick, so the offset moves smoothly between
      // ticks.
      float swing = GameClient.getPlayer().getSwingProgress(GameClient.getTimer().getPartialTicks());
      // Example with swing 0.25: the square root is 0.5 and sin(0.5π) is 1, so x is 0.4. For y,
      // sin(π) is 0, so y is 0. For z, 0.2·sin(0.25π) gives about 0.141. At swing 0 all three
      // offsets are 0.
      GL11.glTranslatef(-(-0.4F * MathUtil.sin(MathUtil.sqrt(swing) * 3.1415927F)), -(0.2F * MathUtil.sin(MathUtil.sqrt(swing) * 3.1415927F * 2.0F)),
            -(-0.2F * MathUtil.sin(swing * 3.1415927F)));
   }

   @MethodHint
   public void onRenderFirstPerson(RenderEvent4 event) {
      if(GameState.current() != 15 || !this.isReady()) {
         return;
      }
      if(event.getPlayer().isUsingItem() && event.getPlayer().getUseCount() > 0) {
         // Pops the matrix that applyHeldTransform pushed under the same condition, so the
         // transforms below start from the state the stack was in before that push.
         GL11.glPopMatrix();
         float progress = event.equipProgress;
         float swing = GameClient.getPlayer().getSwingProgress(GameClient.getTimer().getPartialTicks());
         GL11.glTranslatef(0.56F, -0.52F, -0.71999997F);
         // Lowers the item as equip progress grows; a progress of 1 moves it down by 0.6.
         GL11.glTranslatef(0.0F, progress * -0.6F, 0.0F);
         GL11.glRotatef(45.0F, 0.0F, 1.0F, 0.0F);
         // Example with swing 0.25: the squared form gives sin(0.0625π), about 0.195, so the Y
         // rotation is about -3.9 degrees. The root form gives 1, so the Z rotation is -20 degrees
         // and the X rotation is -80 degrees.
         float swingSquaredSin = MathUtil.sin(swing * swing * 3.1415927F);
         float swingRootSin = MathUtil.sin(MathUtil.sqrt(swing) * 3.1415927F);
         GL11.glRotatef(swingSquaredSin * -20.0F, 0.0F, 1.0F, 0.0F);
         GL11.glRotatef(swingRootSin * -20.0F, 0.0F, 0.0F, 1.0F);
         GL11.glRotatef(swingRootSin * -80.0F, 1.0F, 0.0F, 0.0F);
         // Shrinks the item to 0.4 of its size in all axes; this runs after the rotations, so it
         // scales in the rotated frame.
         GL11.glScalef(0.4F, 0.4F, 0.4F);
         return;
      }

      // Fixed pose used when the item is not in use. GL composes these calls in order, so
      // reordering the translate and the three rotations moves the item somewhere else.
      GL11.glTranslatef(-0.5F, 0.2F, 0.0F);
      GL11.glRotatef(30.0F, 0.0F, 1.0F, 0.0F);
      GL11.glRotatef(-80.0F, 1.0F, 0.0F, 0.0F);
      GL11.glRotatef(60.0F, 0.0F, 1.0F, 0.0F);
   }

   public HeldItemRenderer() {
      // Passes two text entries, a packed color int and the category to the base class before any
      // settings exist.
      super(Constants.text(423), -11173134, ModuleCategory.MAIN, Constants.text(424));
      // Each decodeSite call uses its own cached call site, so every display string here links its
      // site once on first use, and a link failure is thrown again on any later call.
      this.leftSlot = (new DamageBoostModule(this, decodeSite1(426, 305318690295955L))).toHolder();
      this.rightSlot = (new SecondarySlot(this, decodeSite2(427, 305318690295955L))).toHolder();
      this.enabledSetting = BooleanSetting.create(this, decodeSite3(428, 305318690295955L), true, decodeSite4(429, 305318690295955L));
      this.controller = ChoiceGroup.create(this, decodeSite5(430, 305318690295955L), this.primaryHandler, this.primaryHandler, this.leftSlot, this.rightSlot);
      this.randomSource = new Sequencer();
      this.controller.setDescription(decodeSite6(431, 305318690295955L));
      // Only the controller and the checkbox are registered; the mode holders are reached through
      // the controller.
      this.addSettings(new ConfigItem[]{this.controller, this.enabledSetting});
   }

   /**
    * Scans only the declared fields of owner, matching the exact name and the exact type by
    * identity; returns null when there is no match, and superclasses are not searched here.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      int index = 0;

      while(index < fields.length) {
         Field field = fields[index];
         if(!field.getName().equals(name) || field.getType() != type) {
            ++index;
            continue;
         }

         return field;
      }

      return null;
   }

   /**
    * Matches the name and return type by identity, then the parameter count, then each parameter
    * type in order. The first mismatch breaks to the next method. parameterTypes must hold at
    * least parameterCount entries.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      int index = 0;

      while(index < methods.length) {
         Method method = methods[index];
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if(declaredTypes.length == parameterCount) {
               int parameter = 0;
               while(true) {
                  if(parameter >= parameterCount) {
                     return method;
                  }
                  if(declaredTypes[parameter] != parameterTypes[parameter]) {
                     break;
                  }
                  ++parameter;
               }
            }
         }

         ++index;
      }

      return null;
   }

   /**
    * Checks owner's own declared fields, then walks its interfaces depth-first, recursing into
    * each, and the first match wins; superclasses are not walked here.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            int index = 0;

            while(index < interfaces.length) {
               Field inherited = findFieldInHierarchy(interfaces[index], name, type);
               if(inherited != null) {
                  return inherited;
               }

               ++index;
            }
         }

         return null;
      }
   }

   /**
    * Same search order as findFieldInHierarchy, applied to methods: own declared methods first,
    * then interfaces recursively.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            int index = 0;

            while(index < interfaces.length) {
               Method inherited = findMethodInHierarchy(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if(inherited != null) {
                  return inherited;
               }

               ++index;
            }
         }

         return null;
      }
   }

   /**
    * Slot 1 gets a resolved Class and a class name, so it needs no decoding. The other slots get
    * String entries, which the instanceof checks treat as not yet resolved.
    */
   private static void initCache() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      cacheString[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Returns the cached Method when the slot has one. Otherwise it parses the decoded descriptor,
    * whose fields are each ended by char 8: a base-36 owner key, the name, then base-36 type keys.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];
      if(!(entry instanceof String)) {
         return (Method)entry;
      } else {
         String descriptor = cacheString[index];
         // Char 8 is the field separator throughout the descriptor.
         int separator = descriptor.indexOf(8);
         long ownerKey = Long.parseLong(descriptor.substring(0, separator), 36);
         Class owner = resolveClass(ownerKey);
         ++separator;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         // Counts one type for each separator after the name. Example: an owner key, a name and
         // three type keys, each followed by a separator, give typeCount 3, which means two
         // parameters and a return type. This loop exits only through the return or the throw
         // below.
         while(true) {
            ++typeCount;
            ++position;
            position = descriptor.indexOf(8, position);
            if(position <= -1) {
               // The last listed type is the return type, the others are the parameters
               Class[] parameterTypes = new Class[typeCount - 1];
               Class returnType = null;
               int start = nameEnd + 1;

               // Every key is resolved into returnType, so once the loop ends returnType holds the
               // last one.
               for(int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
                  position = descriptor.indexOf(8, start);
                  long typeKey = Long.parseLong(descriptor.substring(start, position), 36);
                  returnType = resolveClass(typeKey);
                  if(typeIndex < parameterTypes.length) {
                     parameterTypes[typeIndex] = returnType;
                  }

                  start = position + 1;
               }

               // First walks the superclass chain using declared methods, up to and including
               // Object.
               Class current = owner;

               while(true) {
                  Method method = findMethod(current, name, returnType, parameterTypes.length, parameterTypes);
                  if(method != null) {
                     cache[index] = method;
                     return method;
                  }

                  if(current.getName().equals("java.lang.Object")) {
                     break;
                  }

                  current = current.getSuperclass();
                  if(current == null) {
                     // When getSuperclass gives null, the class under a fixed key is resolved and
                     // the walk ends.
                     resolveClass(239906810865075L);
                     break;
                  }
               }

               // Then searches the interfaces of owner and of each of its superclasses. When a
               // superclass is null the walk continues from the class under the fixed key, and it
               // ends only at a class named java.lang.Object.
               Class searched = owner;

               while(true) {
                  Class[] interfaces = searched.getInterfaces();
                  if(interfaces != null) {
                     for(int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
                        Method method = findMethodInHierarchy(interfaces[interfaceIndex], name, returnType, parameterTypes.length, parameterTypes);
                        if(method != null) {
                           cache[index] = method;
                           return method;
                        }
                     }
                  }

                  if(searched.getName().equals("java.lang.Object")) {
                     break;
                  }

                  searched = searched.getSuperclass();
                  if(searched == null) {
                     searched = resolveClass(239906810865075L);
                  }
               }

               // When nothing matches, the message lists the owner, return type, name and
               // parameter types.
               StringBuffer message = new StringBuffer();
               message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               int parameter = 0;
               while(parameter < parameterTypes.length) {
                  message.append(parameterTypes[parameter].getName());
                  ++parameter;
                  if(parameter < parameterTypes.length) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }
         }
      }
   }

   /**
    * Loads the class by its decoded name on first use and stores it in place of the String, so
    * later calls return it directly. A loading failure becomes a RuntimeException carrying only
    * the exception's text.
    */
   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];

      Class resolved;
      try {
         if(entry instanceof String) {
            resolved = Class.forName(cacheString[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)entry;
      return resolved;
   }

   // Decrypts the cached descriptor for this key on first use and returns its slot
   private static int decodeIndex(long data) {
      // The slot is the top 18 bits, so the key must map below the array length of 5.
      int index = (int)(data >>> 46);
      if(cacheString[index] != null) return index;
      Object encoded = cache[index];
      if(!(encoded instanceof String)) return index;
      int shift;
      // Bits 42 to 47 pick a shift from this table.
      switch((int)(data >>> 42 & 63L)) {
         case 0:  shift = 51; break;
         case 1:  shift = 30; break;
         case 2:  shift = 20; break;
         case 3:  shift = 35; break;
         case 4:  shift = 17; break;
         case 5:  shift = 47; break;
         case 6:  shift = 11; break;
         case 7:  shift = 12; break;
         case 8:  shift = 28; break;
         case 9:  shift = 15; break;
         case 10:  shift = 9; break;
         case 11:  shift = 31; break;
         case 12:  shift = 25; break;
         case 13:  shift = 37; break;
         case 14:  shift = 1; break;
         case 15:  shift = 62; break;
         case 16:  shift = 44; break;
         case 17:  shift = 40; break;
         case 18:  shift = 27; break;
         case 19:  shift = 13; break;
         case 20:  shift = 6; break;
         case 21:  shift = 19; break;
         case 22:  shift = 38; break;
         case 23:  shift = 23; break;
         case 24:  shift = 54; break;
         case 25:  shift = 32; break;
         case 26:  shift = 42; break;
         case 27:  shift = 41; break;
         case 28:  shift = 45; break;
         case 29:  shift = 10; break;
         case 30:  shift = 43; break;
         case 31:  shift = 48; break;
         case 32:  shift = 56; break;
         case 33:  shift = 26; break;
         case 34:  shift = 50; break;
         case 35:  shift = 58; break;
         case 36:  shift = 61; break;
         case 37:  shift = 0; break;
         case 38:  shift = 34; break;
         case 39:  shift = 53; break;
         case 40:  shift = 21; break;
         case 41:  shift = 52; break;
         case 42:  shift = 7; break;
         case 43:  shift = 55; break;
         case 44:  shift = 49; break;
         case 45:  shift = 60; break;
         case 46:  shift = 39; break;
         case 47:  shift = 14; break;
         case 48:  shift = 24; break;
         case 49:  shift = 59; break;
         case 50:  shift = 22; break;
         case 51:  shift = 2; break;
         case 52:  shift = 33; break;
         case 53:  shift = 57; break;
         case 54:  shift = 8; break;
         case 55:  shift = 16; break;
         case 56:  shift = 5; break;
         case 57:  shift = 29; break;
         case 58:  shift = 46; break;
         case 59:  shift = 3; break;
         case 60:  shift = 36; break;
         case 61:  shift = 18; break;
         case 62:  shift = 63; break;
         default:  shift = 4; break;
      }
      int[] keys = new int[6];

      for(int keyIndex = 0; keyIndex < 6; ++keyIndex) {
         // Splits bits 0 to 41 into six 7-bit groups, highest first, and subtracts the shift
         // modulo 128. Example: a group of 5 with a shift of 9 gives -4, which becomes 124.
         int value = (int)(data >>> 7 * (5 - keyIndex) & 127L) - shift;
         if(value < 0) {
            value += 128;
         }

         keys[keyIndex] = value;
      }

      char[] chars = ((String)encoded).toCharArray();

      for(int charIndex = 0; charIndex < chars.length; ++charIndex) {
         // The six keys are applied in turn, cycling every six chars. A key of 0 stops the loop
         // and leaves the rest of the chars unchanged.
         int value = keys[charIndex % keys.length];
         if(value == 0) {
            break;
         }
         chars[charIndex] ^= value;
      }

      // Stored so that the check at the top returns early on later calls.
      cacheString[index] = new String(chars);
      return index;
   }

   private static MethodType decodeBootstrapType() {
      // The standard bootstrap shape: a lookup, a name and a type, returning a CallSite.
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decodeStringSignature2() {
      // Shape of every decodeSite target: an int id and a long key in, a String out.
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodType decodeInvokerSignature() {
      // Matches the parameters of bootstrapInvoke, the handle that decodeInvoker resolves.
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decodeSite0(int id, long key) {
      // Cell 0 holds this site. It is linked once by calling the bootstrap handle with a lookup, a
      // name and the (int, long) String type. A LinkageError is stored instead and thrown again on
      // every call.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.createCallSite(decodeLookup0(), MethodHandles.lookup(), "", decodeStringSignature2()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact call shape, so the int and long arguments and the String
         // cast must match the site type.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Rethrows checked throwables without wrapping them.
         throw CallSiteLinker.rethrowUnchecked(thrown);
      }
   }

   private static MethodHandle decodeLookup0() {
      // Cell 1 caches the bootstrap handle that all seven decodeSite methods share; a reflective
      // failure is stored as the matching LinkageError.
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(HeldItemRenderer.class, "", decodeBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.toError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static String decodeSite1(int id, long key) {
      // Same as decodeSite0 but with cell 2; cells 2 to 7 belong to decodeSite1 through
      // decodeSite6, so each links its own site.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.createCallSite(decodeLookup0(), MethodHandles.lookup(), "", decodeStringSignature2()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowUnchecked(thrown);
      }
   }

   private static String decodeSite2(int id, long key) {
      // Cell 3 is used in the same way.
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.createCallSite(decodeLookup0(), MethodHandles.lookup(), "", decodeStringSignature2()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowUnchecked(thrown);
      }
   }

   private static String decodeSite3(int id, long key) {
      // Cell 4 is used in the same way.
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.createCallSite(decodeLookup0(), MethodHandles.lookup(), "", decodeStringSignature2()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowUnchecked(thrown);
      }
   }

   private static String decodeSite4(int id, long key) {
      // Cell 5 is used in the same way.
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.createCallSite(decodeLookup0(), MethodHandles.lookup(), "", decodeStringSignature2()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowUnchecked(thrown);
      }
   }

   private static String decodeSite5(int id, long key) {
      // Cell 6 is used in the same way.
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.createCallSite(decodeLookup0(), MethodHandles.lookup(), "", decodeStringSignature2()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowUnchecked(thrown);
      }
   }

   private static String decodeSite6(int id, long key) {
      // Cell 7 is used in the same way.
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.createCallSite(decodeLookup0(), MethodHandles.lookup(), "", decodeStringSignature2()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.rethrowUnchecked(thrown);
      }
   }

   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The site starts with a target that gathers all call arguments into an Object[], puts the
      // lookup, site, name and type in front of them and calls the invoker. explicitCastArguments
      // fits the Object-based handle to the site's type.
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle invoker = decodeInvoker();
         MethodHandle collector = invoker.asCollector(Object[].class, type.parameterCount());
         MethodHandle bound = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, site, name, type});
         MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The last call argument must be the boxed long key, otherwise the cast fails.
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = linkMethodHandle(lookup, site, name, type, key);
         // Installs the resolved handle as the new target, so later calls skip this path; the
         // current call is then made by spreading the argument array.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         handle = handle.asSpreader(Object[].class, arguments.length);
         return handle.invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static MethodHandle linkMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      MethodHandle handle;
      Method method = null;
      Field field = null;
      // The first char of the site name selects the member kind. Method kinds use 229 for virtual,
      // 111 for static and any other char for special, with owner as the caller.
      char kind = name.charAt(0);

      Class owner;
      String memberName;
      try {
         // 'J', 'b', '\u00c5' and '\u00e7' select field access, everything else a method
         if(kind == 74 || kind == 98 || kind == 197 || kind == 231) {
            field = resolveField(key);
            owner = field.getDeclaringClass();
            memberName = field.getName();
            Class fieldType = field.getType();
            if(kind == 74) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if(kind == 98) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if(kind == 197) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            owner = method.getDeclaringClass();
            memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 229) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if(kind == 111) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         }

         // Drops the site's trailing long key so the handle fits the site type. For an (int, long)
         // site, index 1 is dropped.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // Any failure becomes a RuntimeException naming the exception class, the member if one
         // was resolved, and the exception's text.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName());
         message.append(" : ");
         message.append(field != null?field.toString():(method != null?method.toString():" null "));
         message.append(" : ");
         message.append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static HookException wrapException(HookException exception) {
      return exception;
   }

   private static MethodHandle decodeInvoker() {
      // Cell 8 caches the handle to the invoker with the shape from decodeInvokerSignature.
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if(linked == null) {
         try {
            linked = CallSiteLinker.keep(8, MethodHandles.lookup().findStatic(HeldItemRenderer.class, "", decodeInvokerSignature()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(8, null, CallSiteLinker.toError(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The unchecked generic cast lets a checked throwable escape without a throws clause. The
    * method never returns; the return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Descriptor fields are the owner key, the name and the type key. The type key runs to the end
    * of the string, with no separator after it.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object entry = cache[index];
      if(!(entry instanceof String)) {
         return (Field)entry;
      } else {
         String descriptor = cacheString[index];
         int separator = descriptor.indexOf(8);
         long ownerKey = Long.parseLong(descriptor.substring(0, separator), 36);
         Class owner = resolveClass(ownerKey);
         separator += 1;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         separator = nameEnd + 1;
         long typeKey = Long.parseLong(descriptor.substring(separator), 36);
         Class type = resolveClass(typeKey);
         Class current = owner;

         // Each round checks the class's declared fields, then its interfaces recursively, then
         // moves to the superclass. After Object has been checked without a match it throws.
         while(true) {
            Field field = findField(current, name, type);
            if(field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               int interfaceIndex = 0;

               while(interfaceIndex < interfaces.length) {
                  field = findFieldInHierarchy(interfaces[interfaceIndex], name, type);
                  if(field != null) {
                     cache[index] = field;
                     return field;
                  }

                  ++interfaceIndex;
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(239906810865075L);
            }
         }
      }
   }

   /**
    * Holds the result of one linking attempt per cell: either a value or the LinkageError that
    * stopped it.
    */
   private static final class CallSiteLinker {

      /**
       * Nine cells: 0 and 2 to 7 hold call sites, 1 the bootstrap handle, 8 the invoker handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      // Stores the first result for a cell; later attempts return the stored one
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored result, so callers that race on the same cell
         // all end up with one shared entry.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            // The same error instance is thrown on every call.
            throw this.error;
         }
         return this.value;
      }

      /**
       * The bootstrap must return a CallSite whose target type equals arguments[2], the requested
       * type. Errors pass through unchanged; any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object createCallSite(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               MethodHandle target = ((CallSite)made).getTarget();
               if(!target.type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object createConstantCallSite(MethodHandle bootstrap, Object ... arguments) {
         Object made;
         try {
            // Accepts only a bootstrap that takes at least two parameters with a Lookup first. The
            // result is passed through an identity handle of the Class in arguments[2], which
            // converts it to that type.
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               made = bootstrap.invokeWithArguments(arguments);
               MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
               return identity.invoke(made);
            }

            throw new BootstrapMethodError();
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError toError(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the default
         // IncompatibleClassChangeError is replaced by the matching error, and the cause is set to
         // the original cause or, if there is none, the exception itself.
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
       * Same unchecked rethrow as rethrow, for use inside this nested class.
       */
      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
