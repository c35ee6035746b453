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
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class InventorySorter extends AbstractModule {
   private static final Object[] resolvedCache = new Object[5];
   private static final String[] classNames = new String[5];
   private boolean paused;
   private boolean sortDone;
   private final BooleanSetting compactEnabled;
   private final BooleanSetting shuffleEnabled;
   private final BooleanSetting useHotbar;
   private final RangeValue delayProperty;
   private final Queue<ViewportRequest> pendingClicks;
   private final RuleGroup filter;
   private final ChoiceGroup modeSelector;
   private final OptionItem defaultMode;
   private final OptionItem sortMode;
   private final OptionItem sortKey;
   private final Random random;
   private Timer timer;

   public InventorySorter() {
      super(Strings.get(2876), ModuleCategory.swatchK, Strings.get(2877));
      this.defaultMode = new OptionItem(decodeString0(2878, 328022241198714L));
      this.sortKey = new OptionItem(decodeString2(2879, 328022241198714L));
      this.sortMode = new OptionItem(decodeString3(2880, 328022241198714L));
      this.modeSelector = ChoiceGroup.create(this, decodeString4(2881, 328022241198714L), this.defaultMode, this.defaultMode, this.sortKey, this.sortMode);
      this.filter = RuleGroup.createWithRules(this, decodeString5(2882, 328022241198714L), decodeString6(2883, 328022241198714L), RuleGroup.GREEN, Collections.emptyList());
      this.compactEnabled = BooleanSetting.create(this, decodeString7(2884, 328022241198714L), false);
      this.shuffleEnabled = BooleanSetting.create(this, decodeString8(2885, 328022241198714L), false);
      this.useHotbar = BooleanSetting.create(this, decodeString9(2886, 328022241198714L), false, decodeString10(2887, 328022241198714L));
      this.delayProperty = RangeValue.create(this, decodeString11(2888, 328022241198714L), decodeString12(2889, 328022241198714L), decodeString13(2890, 328022241198714L), 0.0D, 75.0D, 125.0D, 200.0D, 5.0D);
      this.pendingClicks = new ConcurrentLinkedQueue<>();
      this.random = new Random();
      this.timer = new Timer();
      this.useHotbar.setDependents(new Builder[]{this.filter});
      this.addSettings(new ConfigItem[]{this.compactEnabled, this.shuffleEnabled, this.useHotbar, this.filter, this.delayProperty, this.modeSelector});
   }

   @MethodHint
   public void onEvent(TickEvent event) {
      if (this.paused) {
         if (this.sortDone) {
            if (!HookAccess.screen().isClosed()) {
               HookAccess.player().closeScreen();
            }

            this.sortDone = false;
            this.pendingClicks.clear();
            this.setEnabled(false);
         } else if (!HookAccess.screen().isOfKind(ScreenKind.INVENTORY)) {
            this.sortDone = true;
         } else if (!this.pendingClicks.isEmpty()) {
            this.processPending();
         } else {
            this.sortInventory();
            if (this.pendingClicks.isEmpty()) {
               this.sortDone = true;
            }
         }
      } else if (!HookAccess.screen().isOfKind(ScreenKind.INVENTORY)) {
         ToggleHolder holder = HookAccess.session().toggleHolder();
         if (Config3.getCachedValue() >= 35) {
            PacketSender.sendOpen(holder);
         } else {
            PacketSender.sendState(holder, true);
            PacketSender.sendStates(holder, false, false);
         }
      } else {
         this.paused = true;
      }

   }

   private void sortInventory() {
      ViewState view = new ViewState(HookAccess.screen().getHandle());
      ArrayList<Integer> candidates = new ArrayList<>();
      ArrayList<Integer> selected = new ArrayList<>();
      int row = 0;
      List<Integer> freeHotbarSlots = this.collectSlots();
      int slot = 9;

      while (slot < 36) {
         ValueHandle stack = ((ScoreAccessor) view.container().slots().get(slot)).getValue();
         if (!stack.isEmptyValue()) {
            ClassFilter2 type = stack.getType();
            if (!type.isNone()) {
               boolean broadMode = this.modeSelector.getSelected().equals(this.sortMode) || this.modeSelector.getSelected().equals(this.defaultMode);
               if (Rule.matches(stack, broadMode)) {
                  candidates.add(slot);
               }
            }
         }

         if (this.compactEnabled.getCurrent()) {
            // walk down a column for three rows, then move to the top of the next column
            slot += 9;
            if (++row != 3) {
               continue;
            }
            slot++;
            slot -= 27;
            row = 0;
            continue;
         }

         slot++;
      }

      if (candidates.isEmpty()) {
         this.sortDone = true;
      } else {
         if (this.shuffleEnabled.getCurrent()) {
            Collections.shuffle(candidates);
         }

         for (int i = 0; i < freeHotbarSlots.size() && i < candidates.size(); ++i) {
            selected.add(candidates.get(i));
         }

         int hotbarIndex = 0;

         for (Integer source : selected) {
            boolean swap = false;
            int hotbarSlot = 0;
            if (this.useHotbar.getCurrent()) {
               hotbarSlot = freeHotbarSlots.get(hotbarIndex);
               ValueHandle hotbarStack = HookAccess.player().inventory().getSlot(hotbarSlot);
               if (hotbarStack.isUsable() && hotbarStack.getType().isValid()) {
                  swap = true;
               }
            }

            if (swap) {
               this.enqueueClick(view.container().id(), source.intValue(), 0, 0);
               this.enqueueClick(view.container().id(), 36 + hotbarSlot, 0, 0);
               this.enqueueClick(view.container().id(), source.intValue(), 0, 0);
            } else {
               this.enqueueClick(view.container().id(), source.intValue(), 0, 1);
            }

            ++hotbarIndex;
         }

      }
   }

   private boolean shouldSkipSlot(ClassFilter2 type, ValueHandle stack, List<ValueHandle> seen) {
      boolean broadMode = this.modeSelector.getSelected().equals(this.sortMode) || this.modeSelector.getSelected().equals(this.defaultMode);
      if (Rule.matches(stack, broadMode)) {
         return false;
      } else if (!this.filter.matchesFlag(stack, true)) {
         return true;
      } else if (this.isDuplicate(stack, seen)) {
         return true;
      } else {
         seen.add(stack);
         return false;
      }
   }

   private boolean isDuplicate(ValueHandle stack, List<ValueHandle> seen) {
      for (ValueHandle other : seen) {
         if (stack.equals(other)) {
            continue;
         }

         if (stack.getName().equals(other.getName())) {
            return true;
         }
      }

      return false;
   }

   private void processPending() {
      if (this.delayProperty.getHigh() == 0.0D) {
         while (!this.pendingClicks.isEmpty()) {
            this.pendingClicks.poll().applyViewport();
         }
      } else if (this.timer.hasElapsed((long) this.delayProperty.randomValue())) {
         this.pendingClicks.poll().applyViewport();
         this.timer.reset();
      }

   }

   private void enqueueClick(int containerId, int slot, int button, int mode) {
      this.pendingClicks.add(new ViewportRequest(containerId, slot, button, mode));
   }

   private List<Integer> collectSlots() {
      List<ValueHandle> seen = new ArrayList<>();
      List<Integer> freeSlots = new ArrayList<>();
      Object[] contents = HookAccess.player().inventory().getContents();

      for (int slot = 0; slot < 9; ++slot) {
         ValueHandle stack = new ValueHandle(contents[slot]);
         if (stack.isEmptyValue()) {
            freeSlots.add(slot);
         } else if (this.useHotbar.getCurrent()) {
            if (this.shouldSkipSlot(stack.getType(), stack, seen)) {
               freeSlots.add(slot);
            }
         } else if (stack.toString().contains(decodeString1(2891, 328022241198714L))) {
            freeSlots.add(slot);
         }
      }

      return freeSlots;
   }

   private boolean hasItemsToMove() {
      boolean found = false;

      for (int slot = 9; slot < 36; ++slot) {
         ValueHandle stack = HookAccess.player().inventory().getSlot(slot);
         if (stack.isEmptyValue()) {
            continue;
         }

         ClassFilter2 type = stack.getType();
         if (type.isNone()) {
            continue;
         }

         boolean broadMode = this.modeSelector.getSelected().equals(this.sortMode) || this.modeSelector.getSelected().equals(this.defaultMode);
         if (Rule.matches(stack, broadMode)) {
            found = true;
         }
      }

      return found;
   }

   @Override
   public void tick() {
      if (HookAccess.player().isRestricted()) {
         this.setEnabled(false);
      } else {
         List<Integer> freeSlots = this.collectSlots();
         if (freeSlots.size() == 0) {
            this.setEnabled(false);
         } else {
            if (!this.hasItemsToMove()) {
               this.setEnabled(false);
            }

         }
      }
   }

   @Override
   public void reset() {
      this.paused = false;
   }

   // Decodes the descriptor stored at the key's index in place and returns that index.
   private static int decodeIndex(long key) {
      int index = (int) (key >>> 46);
      if (classNames[index] != null) {
         return index;
      } else {
         Object raw = resolvedCache[index];
         if (!(raw instanceof String)) {
            return index;
         } else {
            int shift;
            switch ((int) (key >>> 42 & 63L)) {
            case 0:
               shift = 0;
               break;
            case 1:
               shift = 45;
               break;
            case 2:
               shift = 49;
               break;
            case 3:
               shift = 50;
               break;
            case 4:
               shift = 43;
               break;
            case 5:
               shift = 62;
               break;
            case 6:
               shift = 59;
               break;
            case 7:
               shift = 11;
               break;
            case 8:
               shift = 5;
               break;
            case 9:
               shift = 23;
               break;
            case 10:
               shift = 40;
               break;
            case 11:
               shift = 14;
               break;
            case 12:
               shift = 3;
               break;
            case 13:
               shift = 16;
               break;
            case 14:
               shift = 54;
               break;
            case 15:
               shift = 51;
               break;
            case 16:
               shift = 26;
               break;
            case 17:
               shift = 20;
               break;
            case 18:
               shift = 8;
               break;
            case 19:
               shift = 38;
               break;
            case 20:
               shift = 52;
               break;
            case 21:
               shift = 58;
               break;
            case 22:
               shift = 47;
               break;
            case 23:
               shift = 30;
               break;
            case 24:
               shift = 21;
               break;
            case 25:
               shift = 27;
               break;
            case 26:
               shift = 28;
               break;
            case 27:
               shift = 34;
               break;
            case 28:
               shift = 2;
               break;
            case 29:
               shift = 39;
               break;
            case 30:
               shift = 6;
               break;
            case 31:
               shift = 7;
               break;
            case 32:
               shift = 63;
               break;
            case 33:
               shift = 25;
               break;
            case 34:
               shift = 22;
               break;
            case 35:
               shift = 46;
               break;
            case 36:
               shift = 57;
               break;
            case 37:
               shift = 29;
               break;
            case 38:
               shift = 36;
               break;
            case 39:
               shift = 1;
               break;
            case 40:
               shift = 19;
               break;
            case 41:
               shift = 42;
               break;
            case 42:
               shift = 35;
               break;
            case 43:
               shift = 55;
               break;
            case 44:
               shift = 44;
               break;
            case 45:
               shift = 56;
               break;
            case 46:
               shift = 10;
               break;
            case 47:
               shift = 9;
               break;
            case 48:
               shift = 60;
               break;
            case 49:
               shift = 37;
               break;
            case 50:
               shift = 12;
               break;
            case 51:
               shift = 41;
               break;
            case 52:
               shift = 61;
               break;
            case 53:
               shift = 18;
               break;
            case 54:
               shift = 33;
               break;
            case 55:
               shift = 17;
               break;
            case 56:
               shift = 13;
               break;
            case 57:
               shift = 53;
               break;
            case 58:
               shift = 4;
               break;
            case 59:
               shift = 15;
               break;
            case 60:
               shift = 24;
               break;
            case 61:
               shift = 31;
               break;
            case 62:
               shift = 32;
               break;
            default:
               shift = 48;
               break;
            }

            int[] keyParts = new int[6];

            for (int i = 0; i < 6; ++i) {
               int part = (int) (key >>> 7 * (5 - i) & 127L) - shift;
               if (part < 0) {
                  part += 128;
               }
               keyParts[i] = part;
            }

            char[] chars = ((String) raw).toCharArray();

            for (int i = 0; i < chars.length; ++i) {
               int part = keyParts[i % keyParts.length];
               if (part == 0) {
                  break;
               }

               chars[i] ^= part;
            }

            classNames[index] = new String(chars);
            return index;
         }
      }
   }

   private static Class resolveClass(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      Class type;

      try {
         if (cached instanceof String) {
            type = Class.forName(classNames[index]);
            resolvedCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class) cached;
      return type;
   }

   private static void initTables() {
      Object[] cache = resolvedCache;
      cache[0] = "";
      cache[1] = int.class;
      classNames[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'V' && kind != '\u00e6' && kind != '\u00d5' && kind != '\u00c8') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00e5') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == '\u00ca') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'V') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00e6') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == '\u00d5') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = classNames[index];
         int nameStart = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
         nameStart++;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                  if (inherited != null) {
                     resolvedCache[index] = inherited;
                     return inherited;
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
               current = resolveClass(260950439807450L);
            }
         }
      } else {
         return (Field) cached;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = classNames[index];
         int nameStart = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
         nameStart++;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int typeStart = nameEnd + 1;

         // the last listed type is the return type, the ones before it are the parameters
         for (int i = 0; i < typeCount; ++i) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            typeStart = typeEnd + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(260950439807450L);
               break;
            }
         }

         current = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(260950439807450L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while (i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method) cached;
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

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               int i = 0;
               while (true) {
                  if (i >= parameterCount) {
                     return method;
                  }

                  if (actualTypes[i] != parameterTypes[i]) {
                     break;
                  }

                  i++;
               }
            }
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static CallSite bootstrapCall(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static String decodeString0(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle0() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(InventorySorter.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType0() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType bootstrapType1() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle bootstrapHandle1() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(InventorySorter.class, "", bootstrapType2()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType2() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static String decodeString1(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString2(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString3(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString4(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString5(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString6(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString7(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString8(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString9(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(11, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString10(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(12, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString11(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(13, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString12(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(14, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decodeString13(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(15, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      initTables();
   }

   private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(16);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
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
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
            return (LinkageError) thrown.getCause();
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
