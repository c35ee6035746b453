package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class EventRouter extends AbstractModule {
   private static final Object[] constantCache = new Object[5];
   private static final String[] stringCache = new String[5];
   
   private final Queue<PendingEvent> pendingEvents = new ArrayDeque<>();
   private final BooleanSetting[] channelKnobs;
   private final OptionItem inputMode;
   private final OptionItem modeSwitch;
   private final OptionItem lockMode;
   private final ChoiceGroup stateSelector;
   private final RangeValue levelControl;
   private final BooleanSetting enabledToggle;
   private final DecimalValue balanceControl;
   int currentIndex;
   private boolean active;
   private Timer gate;
   private Timer settleGate;

   public EventRouter() {
      super(Strings.get(225), ModuleCategory.swatchH, "");
      this.inputMode = new OptionItem(siteString0(226, 286048022577297L));
      this.modeSwitch = new OptionItem(siteString1(227, 286048022577297L));
      this.lockMode = new OptionItem(siteString2(228, 286048022577297L));
      this.stateSelector = ChoiceGroup.createDefault(
         this,
         siteString3(229, 286048022577297L),
         siteString4(230, 286048022577297L),
         this.modeSwitch,
         new OptionItem[]{this.inputMode, this.modeSwitch, this.lockMode}
      );
      this.channelKnobs = new BooleanSetting[]{
         BooleanSetting.create(this, siteString5(231, 286048022577297L), true),
         BooleanSetting.create(this, siteString6(232, 286048022577297L), true),
         BooleanSetting.create(this, siteString7(233, 286048022577297L), true),
         BooleanSetting.create(this, siteString8(234, 286048022577297L), true)
      };
      this.levelControl = RangeValue.create(this, siteString9(235, 286048022577297L), siteString10(236, 286048022577297L), "", 0.0, 70.0, 120.0, 200.0);
      this.enabledToggle = BooleanSetting.create(this, siteString11(237, 286048022577297L), false);
      this.balanceControl = DecimalValue.create(this, siteString12(238, 286048022577297L), siteString13(239, 286048022577297L), siteString14(240, 286048022577297L), 0.0, 100.0, 200.0);
      this.gate = new Timer();
      this.settleGate = new Timer();
      this.active = false;
      this.currentIndex = 0;
      this.addSettings(new ConfigItem[]{this.stateSelector});

      for (BooleanSetting knob : this.channelKnobs) {
         this.addSettings(new ConfigItem[]{knob});
      }

      this.addSettings(new ConfigItem[]{this.levelControl});
      this.enabledToggle.addChildren(new ConfigItem[]{this.balanceControl});
      this.addSettings(new ConfigItem[]{this.enabledToggle});
      this.addSettings(new ConfigItem[]{this.balanceControl});
   }

   @Override
   public void onInit() {
   }

   @Override
   public void onStart() {
      if (this.hasPendingEvents()) {
         this.currentIndex = Settings.getPlayer().getInventory().getSelectedSlot();
      } else {
         this.setEnabled(false);
      }
   }

   @Override
   public void onReset() {
      this.active = false;
      this.pendingEvents.clear();
   }

   @MethodHint
   public void handleEvent(ActionEvent2 event) {
      ToggleHolder2 useKey = Settings.getOptions().keyUse();
      if (this.active) {
         PacketSender.setPressed(useKey, false);
         this.active = false;
      } else if (this.pendingEvents.isEmpty()) {
         if (this.stepTowards(this.currentIndex)) {
            this.setEnabled(false);
         }
      } else if (this.gate.hasElapsed((long)this.levelControl.randomValue())) {
         PendingEvent next = this.pendingEvents.peek();
         if (this.stepTowards(next.getSlot())) {
            PacketSender.setState(useKey, true, true);
            this.active = true;
            this.gate.reset();
            this.pendingEvents.poll();
         }
      }
   }

   // Queues the first nine slots whose item name contains the name of an enabled channel.
   private boolean hasPendingEvents() {
      List<Integer> slots = new ArrayList<>();

      for (int slot = 0; slot < 9; slot++) {
         slots.add(slot);
      }

      Object[] stacks = Settings.getPlayer().getInventory().getStacks();
      List<BooleanSetting> matched = new ArrayList<>();

      scan:
      for (Integer slot : slots) {
         ValueHandle handle = new ValueHandle(stacks[slot]);
         if (!handle.isEmptyValue()) {
            ClassFilter2 filter = handle.getType();
            if (!filter.isEmpty() && Constants.ITEM_TYPE.isInstance(filter.get())) {
               NodeList nodes = new NodeList(filter.get());

               for (BooleanSetting knob : this.channelKnobs) {
                  if (!this.stateSelector.getSelected().equals(this.modeSwitch) || !matched.contains(knob)) {
                     String itemName = nodes.getDisplayName(handle).toLowerCase();
                     String knobName = knob.getName().toLowerCase();
                     if (knob.getCurrent() && itemName.contains(knobName)) {
                        this.pendingEvents.add(new PendingEvent(slot, handle));
                        matched.add(knob);
                        if (this.stateSelector.getSelected().equals(this.lockMode)) {
                           break scan;
                        }
                        break;
                     }
                  }
               }
            }
         }
      }
      return !this.pendingEvents.isEmpty();
   }

   // Moves the selected slot one step towards the target; returns true once it is reached.
   private boolean stepTowards(int target) {
      if (!this.enabledToggle.getCurrent()) {
         Settings.getPlayer().getInventory().setSelectedSlot(target);
         return true;
      } else if (!this.settleGate.hasElapsed(this.balanceControl.getValue().longValue())) {
         return false;
      } else {
         int selected = Settings.getPlayer().getInventory().getSelectedSlot();
         if (target > selected) {
            Settings.getPlayer().getInventory().setSelectedSlot(selected + 1);
         } else if (target < selected) {
            Settings.getPlayer().getInventory().setSelectedSlot(selected - 1);
         } else {
            this.settleGate.reset();
            return true;
         }

         return false;
      }
   }

   // Decodes the stored string of an entry once and keeps the result in stringCache.
   private static int decodeEntry(long key) {
      int slot = (int)(key >>> 46);
      if (stringCache[slot] != null) {
         return slot;
      } else {
         Object cached = constantCache[slot];
         if (!(cached instanceof String)) {
            return slot;
         } else {
            int offset = 0;
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 32;
                  break;
               case 1:
                  offset = 3;
                  break;
               case 2:
                  offset = 18;
                  break;
               case 3:
                  offset = 9;
                  break;
               case 4:
                  offset = 1;
                  break;
               case 5:
                  offset = 47;
                  break;
               case 6:
                  offset = 33;
                  break;
               case 7:
                  offset = 10;
                  break;
               case 8:
                  offset = 38;
                  break;
               case 9:
                  offset = 23;
                  break;
               case 10:
                  offset = 51;
                  break;
               case 11:
                  offset = 20;
                  break;
               case 12:
                  offset = 39;
                  break;
               case 13:
                  offset = 53;
                  break;
               case 14:
                  offset = 63;
                  break;
               case 15:
                  offset = 59;
                  break;
               case 16:
                  offset = 14;
                  break;
               case 17:
                  offset = 49;
                  break;
               case 18:
                  offset = 30;
                  break;
               case 19:
                  offset = 44;
                  break;
               case 20:
                  offset = 8;
                  break;
               case 21:
                  offset = 25;
                  break;
               case 22:
                  offset = 12;
                  break;
               case 23:
                  offset = 48;
                  break;
               case 24:
                  offset = 27;
                  break;
               case 25:
                  offset = 35;
                  break;
               case 26:
                  offset = 37;
                  break;
               case 27:
                  offset = 2;
                  break;
               case 28:
                  offset = 19;
                  break;
               case 29:
                  offset = 6;
                  break;
               case 30:
                  offset = 61;
                  break;
               case 31:
                  offset = 36;
                  break;
               case 32:
                  offset = 54;
                  break;
               case 33:
                  offset = 31;
                  break;
               case 34:
                  offset = 24;
                  break;
               case 35:
                  offset = 4;
                  break;
               case 36:
                  offset = 22;
                  break;
               case 37:
                  offset = 7;
                  break;
               case 38:
                  offset = 0;
                  break;
               case 39:
                  offset = 43;
                  break;
               case 40:
                  offset = 29;
                  break;
               case 41:
                  offset = 46;
                  break;
               case 42:
                  offset = 5;
                  break;
               case 43:
                  offset = 15;
                  break;
               case 44:
                  offset = 62;
                  break;
               case 45:
                  offset = 28;
                  break;
               case 46:
                  offset = 45;
                  break;
               case 47:
                  offset = 21;
                  break;
               case 48:
                  offset = 60;
                  break;
               case 49:
                  offset = 11;
                  break;
               case 50:
                  offset = 34;
                  break;
               case 51:
                  offset = 16;
                  break;
               case 52:
                  offset = 17;
                  break;
               case 53:
                  offset = 26;
                  break;
               case 54:
                  offset = 42;
                  break;
               case 55:
                  offset = 58;
                  break;
               case 56:
                  offset = 52;
                  break;
               case 57:
                  offset = 50;
                  break;
               case 58:
                  offset = 41;
                  break;
               case 59:
                  offset = 56;
                  break;
               case 60:
                  offset = 55;
                  break;
               case 61:
                  offset = 40;
                  break;
               case 62:
                  offset = 57;
                  break;
               default:
                  offset = 13;
            }

            int base = offset;
            int[] keyParts = new int[6];

            for (int part = 0; part < 6; part++) {
               int value = (int)(key >>> 7 * (5 - part) & 127L) - base;
               if (value < 0) {
                  value += 128;
               }

               keyParts[part] = value;
            }

            char[] chars = ((String)cached).toCharArray();

            for (int index = 0; index < chars.length; index++) {
               int mask = keyParts[index % keyParts.length];
               if (mask == 0) {
                  break;
               }

               chars[index] = (char)(chars[index] ^ mask);
            }

            stringCache[slot] = new String(chars);
            return slot;
         }
      }
   }

   private static Object bootstrapSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = resolveHandle(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // The first character of the name selects the kind of handle: field getters/setters or method calls.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind == 228 || kind == 218 || kind == 192 || kind == 99) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 228) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 218) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 192) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 88) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if (kind == 82) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Class resolveClass(long key) {
      int slot = decodeEntry(key);
      Object cached = constantCache[slot];

      try {
         if (cached instanceof String) {
            Class resolved = Class.forName(stringCache[slot]);
            constantCache[slot] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   private static Field resolveField(long key) {
      int slot = decodeEntry(key);
      Object cached = constantCache[slot];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String entry = stringCache[slot];
         int start = entry.indexOf(8);
         Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
         start++;
         int nameEnd = entry.indexOf(8, start);
         String name = entry.substring(start, nameEnd);
         start = nameEnd + 1;
         Class fieldType = resolveClass(Long.parseLong(entry.substring(start), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               constantCache[slot] = field;
               return field;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInHierarchy(interfaces[i], name, fieldType);
                  if (field != null) {
                     constantCache[slot] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(fieldType.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(269701529113334L);
            }
         }
      }
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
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

   private static Method resolveMethod(long key) {
      int slot = decodeEntry(key);
      Object cached = constantCache[slot];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String entry = stringCache[slot];
         int start = entry.indexOf(8);
         Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
         start++;
         int nameEnd = entry.indexOf(8, start);
         String name = entry.substring(start, nameEnd);

         // Counts the type entries after the name; the last one is the return type.
         int typeCount;
         int cursor = nameEnd;
         for (typeCount = -1; cursor > -1; cursor = entry.indexOf(8, ++cursor)) {
            typeCount++;
         }

         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int typeEnd = entry.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(entry.substring(typeStart, typeEnd), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               constantCache[slot] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(269701529113334L);
               break;
            }
         }

         current = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                  if (method != null) {
                     constantCache[slot] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(269701529113334L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int index = 0;

         while (index < parameterTypes.length) {
            message.append(parameterTypes[index].getName());
            if (++index < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == parameterCount) {
               int index = 0;

               while (true) {
                  if (index >= parameterCount) {
                     return method;
                  }

                  if (types[index] != parameterTypes[index]) {
                     break;
                  }

                  index++;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static MethodHandle bootstrapSiteHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(EventRouter.class, "", bootstrapSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapSiteType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(EventRouter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapSiteHandle()
            .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
            .append(type.toString()).toString(), e);
      }
   }

   private static MethodType siteType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String siteString0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               1, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString7(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString8(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString9(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString10(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString11(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString12(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString13(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String siteString14(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(
               16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static void initConstants() {
      constantCache[0] = "";
      constantCache[1] = int.class;
      stringCache[1] = "java/lang/Integer";
      constantCache[2] = "";
      constantCache[3] = "";
      constantCache[4] = "";
   }

   static {
      initConstants();
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(17);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
