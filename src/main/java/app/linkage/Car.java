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

public class Car extends Module {
   private final ValueHolder2<BodyBinding> body = new BodyBinding(this, readString0(3343, 333348844909240L)).build();
   private final ValueHolder2 engine;
   private final ValueHolder2 brakes;
   private final ValueHolder2 suspension;
   public double topSpeed;
   public double distance;
   public int state;
   private final ChoiceGroup controller;
   public DecimalValue wheel;
   private static final Object[] linkValues = new Object[5];
   private static final String[] linkNames = new String[5];

   public Car() {
      super(Strings.get(3341), 49630, ModuleCategory.MOVEMENT, Strings.get(3342));
      this.engine = new JumpHandler(this, readString1(3344, 333348844909240L)).build();
      this.brakes = new MotionStateHandler(this, readString2(3345, 333348844909240L)).build();
      this.suspension = new GlideController(this, readString3(3346, 333348844909240L)).build();
      this.controller = ChoiceGroup.createDefault(
         this,
         readString4(3347, 333348844909240L),
         readString5(3348, 333348844909240L),
         this.body,
         new OptionItem[]{this.body, this.engine, this.brakes, this.suspension}
      );
      this.wheel = DecimalValue.createWithSuffix(
         this,
         readString6(3349, 333348844909240L),
         readString7(3350, 333348844909240L),
         readString8(3351, 333348844909240L),
         25.0,
         43.5,
         180.0,
         readString9(3352, 333348844909240L)
      );
      this.controller.propagate(this.body, this.wheel);
      this.addSettings(new ConfigItem[]{this.controller, this.wheel});
   }

   @Override
   public boolean isPlayable() {
      return true;
   }

   @Override
   public String getLabel() {
      return this.controller.valueText();
   }

   @Override
   public void start() {
      try {
         Dispatcher.getInstance().register(this);
         this.topSpeed = this.getTopSpeed();
         this.distance = 0.0;
         this.state = 2;
         if (this.controller.getSelected() == this.body) {
            this.body.getHandler().reset();
         }
      } catch (RenderException e) {
         throw unwrap(e);
      }
   }

   public void setState(int state) {
      this.state = state;
   }

   @MethodHint(mode = Priority.HIGH)
   public void measureDistance(MotionEvent2 motionEvent2) {
      LocalPlayer player = GameClient.getPlayer();
      double deltaX = player.getX() - player.getLastX();
      double deltaZ = player.getZ() - player.getLastZ();
      this.distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
   }

   public double getTopSpeed() {
      double speed = 0.28730000691562896;
      LocalPlayer player = GameClient.getPlayer();
      if (player.hasEffect(EffectKeys.speed()) && player.getEffect(EffectKeys.speed()).getDuration() > 10) {
         speed *= 1.0 + 0.15 * (player.getEffect(EffectKeys.speed()).getAmplifier() + 1);
      }

      return speed;
   }

   // Turns the player's movement input and yaw into horizontal motion at the given speed.
   public void applyMovement(Position3 motion, double speed, LocalPlayer player) {
      double forward = player.getMovementInput().getForward();
      double strafe = player.getMovementInput().getStrafe();
      float yaw = player.getYaw();
      if (forward == 0.0 && strafe == 0.0) {
         motion.setX(0.0);
         motion.setZ(0.0);
      } else {
         if (forward != 0.0) {
            if (strafe != 0.0) {
               if (strafe > 0.0) {
                  yaw += forward > 0.0 ? -45.0F : 45.0F;
                  strafe = 0.0;
               } else {
                  yaw += forward > 0.0 ? 45.0F : -45.0F;
                  strafe = 0.0;
               }
            }

            forward = forward > 0.0 ? 1.0 : -1.0;
         }
      }

      double cos = Math.cos(Math.toRadians(yaw + 90.0F));
      double sin = Math.sin(Math.toRadians(yaw + 90.0F));
      motion.setX(forward * speed * cos + strafe * speed * sin);
      motion.setZ(forward * speed * sin - strafe * speed * cos);
   }

   private static RenderException unwrap(RenderException exception) {
      return exception;
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                  bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type
               ),
               type
            )
         );
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   static {
      initLinkNames();
   }

   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = linkValues[index];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String entry = linkNames[index];
         int separator = entry.indexOf(8);
         Class owner = resolveClass(Long.parseLong(entry.substring(0, separator), 36));
         int start = separator + 1;
         int end = entry.indexOf(8, start);
         String fieldName = entry.substring(start, end);
         start = end + 1;
         Class fieldType = resolveClass(Long.parseLong(entry.substring(start), 36));
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
               linkValues[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                  if (field != null) {
                     linkValues[index] = field;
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
                  .append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(230522817307724L);
            }
         }
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = linkValues[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String entry = linkNames[index];
         int separator = entry.indexOf(8);
         Class owner = resolveClass(Long.parseLong(entry.substring(0, separator), 36));
         int start = separator + 1;
         int end = entry.indexOf(8, start);
         String methodName = entry.substring(start, end);
         int typeCount = -1;
         int position = end;

         // Counts the type entries that follow the method name.
         do {
            typeCount++;
            position++;
         } while ((position = entry.indexOf(8, position)) > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         start = end + 1;
         Class returnType = null;

         for (int i = 0; i < typeCount; i++) {
            int next = entry.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(entry.substring(start, next), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            start = next + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               linkValues[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(230522817307724L);
               break;
            }
         }

         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                  if (method != null) {
                     linkValues[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(230522817307724L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(methodName)
            .append('(');

         int i = 0;
         while (i < parameterTypes.length) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   private static MethodHandle bootstrapAccessor(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      Object resolved = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (name.charAt(0) != '\u00d6' && name.charAt(0) != '\u00df' && name.charAt(0) != '\u00d9' && name.charAt(0) != '\u00ff') {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (name.charAt(0) == 'N') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (name.charAt(0) == '\u00a2') {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (name.charAt(0) == '\u00d6') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (name.charAt(0) == '\u00df') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (name.charAt(0) == '\u00d9') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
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

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         long key = (Long)arguments[arguments.length - 1];
         MethodHandle handle = bootstrapAccessor(lookup, site, name, type, key);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decodes the entry at the index held in the key's top bits, using the key's lower bits as XOR mask.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if (linkNames[index] != null) {
         return index;
      } else {
         Object cached = linkValues[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            int skipped = 0;
            int offset = switch ((int)(key >>> 42 & 63L)) {
               case 0 -> 29;
               case 1 -> 51;
               case 2 -> 5;
               case 3 -> 46;
               case 4 -> 35;
               case 5 -> 26;
               case 6 -> 8;
               case 7 -> 0;
               case 8 -> 32;
               case 9 -> 38;
               case 10 -> 61;
               case 11 -> 1;
               case 12 -> 17;
               case 13 -> 37;
               case 14 -> 12;
               case 15 -> 15;
               case 16 -> 31;
               case 17 -> 58;
               case 18 -> 10;
               case 19 -> 7;
               case 20 -> 45;
               case 21 -> 18;
               case 22 -> 6;
               case 23 -> 11;
               case 24 -> 22;
               case 25 -> 59;
               case 26 -> 62;
               case 27 -> 53;
               case 28 -> 30;
               case 29 -> 20;
               case 30 -> 47;
               case 31 -> 21;
               case 32 -> 2;
               case 33 -> 56;
               case 34 -> 63;
               case 35 -> 14;
               case 36 -> 36;
               case 37 -> 39;
               case 38 -> 50;
               case 39 -> 48;
               case 40 -> 52;
               case 41 -> 24;
               case 42 -> 42;
               case 43 -> 49;
               case 44 -> 19;
               case 45 -> 27;
               case 46 -> 41;
               case 47 -> 44;
               case 48 -> 13;
               case 49 -> 57;
               case 50 -> 3;
               case 51 -> 16;
               case 52 -> 25;
               case 53 -> 9;
               case 54 -> 28;
               case 55 -> 60;
               case 56 -> 33;
               case 57 -> 4;
               case 58 -> 40;
               case 59 -> 23;
               case 60 -> 54;
               case 61 -> 43;
               case 62 -> 34;
               default -> 55;
            };
            int shift = offset;
            int[] masks = new int[6];

            for (int i = 0; i < 6; i++) {
               int mask = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            char[] chars = ((String)cached).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            linkNames[index] = new String(chars);
            return index;
         }
      }
   }

   private static void initLinkNames() {
      linkValues[0] = "";
      linkValues[1] = Integer.TYPE;
      linkNames[1] = "java/lang/Integer";
      linkValues[2] = "";
      linkValues[3] = "";
      linkValues[4] = "";
   }

   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for (Method method : type.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length == parameterCount) {
               boolean matches = true;

               for (int i = 0; i < parameterCount; i++) {
                  if (declaredTypes[i] != parameterTypes[i]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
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

   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      for (Field field : type.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldInHierarchy(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Class resolveClass(long key) {
      Object unused = null;
      int index = decodeIndex(key);
      Object cached = linkValues[index];
      Class type;

      try {
         if (cached instanceof String) {
            type = Class.forName(linkNames[index]);
            linkValues[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)cached;
      return type;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String readString0(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle0() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(Car.class, "", bootstrapType0()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType0() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType bootstrapType1() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static MethodHandle bootstrapHandle1() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(Car.class, "", bootstrapType2()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType2() {
      return MethodType.methodType(
         Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   private static String readString1(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String readString2(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String readString3(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String readString4(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String readString5(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String readString6(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String readString7(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String readString8(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String readString9(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(12);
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
               Class type = (Class)arguments[2];
               return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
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
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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
         throw (T)thrown;
      }
   }
}
