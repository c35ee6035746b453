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

public class SpeedModule2 extends Module {
   private final DecimalValue speedSetting;
   private boolean boostQueued;
   private final BooleanSetting toggleSetting;
   private MovementState moveState;
   private double lastMotionX;
   private Timer timer;
   private double lastMotionZ;
   private boolean sprintCancelled;

   private static final Object[] resolvedCache = new Object[5];
   private static final String[] classNames = new String[5];
   static {
      initReflectionCache();
   }
   private static void initReflectionCache() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      classNames[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }
   private static final class CallSiteLinkage {
      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }
      Object get() {
         if (error != null) throw error;
         return value;
      }
      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }
      static Object createConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Object result = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }
      static LinkageError toError(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if(e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
         if(e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
         if(e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }
      static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
         throw (T) t;
      }
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;
   }
   private static String linkStringFirst(int index, long encoded) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(0, null, e);
         }
      }
      CallSite site = (CallSite) linkage.get();
      try {
         return (String) site.getTarget().invokeExact(index, encoded);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   private static String linkStringSecond(int index, long encoded) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(2, null, e);
         }
      }
      CallSite site = (CallSite) linkage.get();
      try {
         return (String) site.getTarget().invokeExact(index, encoded);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   private static String linkStringThird(int index, long encoded) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(4, null, e);
         }
      }
      CallSite site = (CallSite) linkage.get();
      try {
         return (String) site.getTarget().invokeExact(index, encoded);
      } catch (Throwable t) {
         throw CallSiteLinkage.rethrow(t);
      }
   }

   private static MethodHandle callSiteBootstrapHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SpeedModule2.class, "", callSiteBootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.toError(e));
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(1, null, e);
         }
      }
      return (MethodHandle) linkage.get();
   }

   private static MethodHandle bootstrapCallHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(SpeedModule2.class, "", callBootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.toError(e));
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(3, null, e);
         }
      }
      return (MethodHandle) linkage.get();
   }

   private static MethodType callSiteBootstrapType() {
      return MethodType.methodType(
         CallSite.class,
         MethodHandles.Lookup.class,
         String.class,
         MethodType.class
      );
   }

   private static MethodType callBootstrapType() {
      return MethodType.methodType(
         Object.class,
         MethodHandles.Lookup.class,
         MutableCallSite.class,
         String.class,
         MethodType.class,
         Object[].class
      );
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite cs = new MutableCallSite(type);
      try {
         MethodHandle handle = 
            MethodHandles.insertArguments(
               bootstrapCallHandle().asCollector(Object[].class, type.parameterCount()),
               0, lookup, cs, name, type
            );
         handle = MethodHandles.explicitCastArguments(handle, type);
         cs.setTarget(handle);
         return cs;
      } catch(Exception e) {
         throw new RuntimeException(""+" : "+name+" : "+type.toString(), e);
      }
   }
   // Decodes the slot's stored entry in place, using a key derived from the call id.
   private static int resolveSlot(long callId) {
      int slot = (int) (callId >>> 46);
      if (classNames[slot] != null) return slot;
      Object cached = resolvedCache[slot];
      if (!(cached instanceof String)) return slot;
      int base;
      switch ((int) ((callId >>> 42) & 63L)) {
         case 0: base = 3; break;
         case 1: base = 51; break;
         case 2: base = 49; break;
         case 3: base = 37; break;
         case 4: base = 53; break;
         case 5: base = 22; break;
         case 6: base = 63; break;
         case 7: base = 28; break;
         case 8: base = 10; break;
         case 9: base = 59; break;
         case 10: base = 15; break;
         case 11: base = 5; break;
         case 12: base = 40; break;
         case 13: base = 17; break;
         case 14: base = 19; break;
         case 15: base = 56; break;
         case 16: base = 58; break;
         case 17: base = 6; break;
         case 18: base = 38; break;
         case 19: base = 35; break;
         case 20: base = 14; break;
         case 21: base = 32; break;
         case 22: base = 50; break;
         case 23: base = 12; break;
         case 24: base = 62; break;
         case 25: base = 1; break;
         case 26: base = 55; break;
         case 27: base = 18; break;
         case 28: base = 57; break;
         case 29: base = 52; break;
         case 30: base = 20; break;
         case 31: base = 43; break;
         case 32: base = 8; break;
         case 33: base = 27; break;
         case 34: base = 21; break;
         case 35: base = 47; break;
         case 36: base = 39; break;
         case 37: base = 44; break;
         case 38: base = 11; break;
         case 39: base = 45; break;
         case 40: base = 0; break;
         case 41: base = 25; break;
         case 42: base = 46; break;
         case 43: base = 31; break;
         case 44: base = 4; break;
         case 45: base = 7; break;
         case 46: base = 30; break;
         case 47: base = 41; break;
         case 48: base = 48; break;
         case 49: base = 13; break;
         case 50: base = 34; break;
         case 51: base = 33; break;
         case 52: base = 24; break;
         case 53: base = 36; break;
         case 54: base = 16; break;
         case 55: base = 9; break;
         case 56: base = 26; break;
         case 57: base = 23; break;
         case 58: base = 54; break;
         case 59: base = 29; break;
         case 60: base = 2; break;
         case 61: base = 61; break;
         case 62: base = 42; break;
         default: base = 60; break;
      }
      int[] keys = new int[6];
      for (int i = 0; i < 6; i++) {
         keys[i] = (int) ((callId >>> (7 * (5 - i))) & 127L) - base;
         if (keys[i] < 0) keys[i] += 128;
      }
      char[] chars = ((String) cached).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int k = keys[i % keys.length];
         if (k == 0) break;
         chars[i] ^= k;
      }
      classNames[slot] = new String(chars);
      return slot;
   }
   private static Class resolveClass(long callId) {
      Class<?> clazz = null;
      int slot = resolveSlot(callId);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String fqn = classNames[slot];
         try {
            clazz = Class.forName(fqn);
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
         resolvedCache[slot] = clazz;
         return clazz;
      }
      clazz = (Class<?>) cached;
      return clazz;
   }

   private static Field resolveField(long callId) {
      int slot = resolveSlot(callId);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String data = classNames[slot];
         int idx0 = data.indexOf('\b');
         long id1 = Long.parseLong(data.substring(0, idx0), 36);
         Class<?> clazz = resolveClass(id1);
         int idx1 = data.indexOf('\b', idx0+1);
         String fieldName = data.substring(idx0+1, idx1);
         idx1++;
         long id2 = Long.parseLong(data.substring(idx1), 36);
         Class<?> type = resolveClass(id2);
         Class<?> currentClass = clazz;

         while(true) {
            Field f = matchField(currentClass, fieldName, type);
            if(f != null)  {
               resolvedCache[slot] = f;
               return f;
            }

            Class[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
               for(int i=0;i<interfaces.length;i++) {
                  f = searchFieldInterfaces(interfaces[i], fieldName, type);
                  if(f != null) {
                     resolvedCache[slot] = f;
                     return f;
                  }
               }
            }
            if(currentClass.getName().equals("java.lang.Object")) break;
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) currentClass = resolveClass(237996531163453L);
         }
         StringBuffer strbuf = new StringBuffer();
         strbuf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
         throw new RuntimeException(strbuf.toString());
      }
      return (Field) cached;
   }
   private static Method resolveMethod(long callId) {
      int slot = resolveSlot(callId);
      Object cached = resolvedCache[slot];
      if (cached instanceof String) {
         String data = classNames[slot];
         int idx0 = data.indexOf('\b');
         long id1 = Long.parseLong(data.substring(0, idx0), 36);
         Class<?> clazz = resolveClass(id1);
         int idx1 = data.indexOf('\b', idx0+1);
         String methodName = data.substring(idx0+1, idx1);
      
         int arrSize = -1;
         idx0 = idx1;
         do { arrSize++; idx0++; } while ((idx0 = data.indexOf('\b', idx0)) > -1);
         Class<?>[] arr = new Class[arrSize - 1];

         idx0 = idx1 + 1;
         Class<?> ret = null;
         for (int i=0;i<arrSize;i++) {
             idx1 = data.indexOf('\b', idx0);
             long id2 = Long.parseLong(data.substring(idx0, idx1), 36);
             ret = resolveClass(id2);
              if (i < arr.length) arr[i] = ret;
             idx0 = idx1 + 1;
         }
         Class<?> currentClass = clazz;
         while(true) {
            Method m = matchMethod(currentClass, methodName, ret, arr.length, arr);
            if(m != null) {
               resolvedCache[slot] = m;
               return m;
            }
            if(currentClass.getName().equals("java.lang.Object")) break;
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) {
               resolveClass(237996531163453L);
               break;
            }
         }
         Class[] interfaces;
         currentClass = clazz;
         while(true) {
            if ((interfaces = currentClass.getInterfaces()) != null) {
               for(int i=0;i<interfaces.length;i++) {
                  Method m = searchMethodInterfaces(interfaces[i], methodName, ret, arr.length, arr);
                  if(m != null) {
                     resolvedCache[slot] = m;
                     return m;
                  }
               }
            }
            if(currentClass.getName().equals("java.lang.Object")) break;
            currentClass = currentClass.getSuperclass();
            if (currentClass == null) currentClass = resolveClass(237996531163453L);
         }
         StringBuffer strbuf = new StringBuffer();
         strbuf.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(ret.getName()).append(' ').append(methodName).append('(');
         for(int i=0;i<arr.length;i++) {
            strbuf.append(arr[i].getName());
            if((i+1) < arr.length) strbuf.append(", ");
         }
         strbuf.append(')');
         throw new RuntimeException(strbuf.toString());
      } else {
         return (Method) cached;
      }
   }
   private static Method searchMethodInterfaces(Class clazz, String name, Class ret, int size, Class[] params) {
      Method m = matchMethod(clazz, name, ret, size, params);
      if(m != null) return m;
      Class[] interfaces;
      if ((interfaces = clazz.getInterfaces()) != null) {
         for(int i=0;i<interfaces.length;i++) {
            Method m2 = searchMethodInterfaces(interfaces[i], name, ret, size, params);
            if(m2 != null) return m2;
         }
      }
      return null;
   }
   private static Field searchFieldInterfaces(Class clazz, String name, Class type) {
      Field f = matchField(clazz, name, type);
      if(f != null) return f;
      Class[] interfaces;
      if ((interfaces = clazz.getInterfaces()) != null) {
         for(int i=0;i<interfaces.length;i++) {
            Field f2 = searchFieldInterfaces(interfaces[i], name, type);
            if(f2 != null) return f2;
         }
      }
      return null;
   }
   private static Field matchField(Class clazz, String name, Class type) {
      Field[] fields = clazz.getDeclaredFields();
      for (int i=0;i<fields.length;i++) {
         Field f = fields[i];
         if (f.getName().equals(name) && f.getType() == type) {
            return f;
         }
      }
      return null;
   }
   private static Method matchMethod(Class clazz, String name, Class ret, int paramsSize, Class[] params) {
      Method[] methods = clazz.getDeclaredMethods();
      loopMethods:
      for (int i=0;i<methods.length;i++) {
         Method m = methods[i];
         if (!m.getName().equals(name) || m.getReturnType() != ret) continue;
         Class[] mParams = m.getParameterTypes();
         if (mParams.length != paramsSize) continue;
         for (int j=0;j<paramsSize;j++) {
            if (mParams[j] != params[j]) {
               continue loopMethods;
            }
         }
         return m;
      }
      return null;
   }
   private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, Object[] args) {
      try {
          long callId = (long) args[args.length-1];

          MethodHandle handle = buildHandle(lookup, cs, name, type, callId);

          cs.setTarget(MethodHandles.explicitCastArguments(handle, type));
          return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable t) {
          throw sneakyThrow(t);
      }
   }
   @SuppressWarnings("unchecked")
   private static<T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T)t;
   }
   private static MethodHandle buildHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String name, MethodType type, long callId) {
      Field f = null;
      Method m = null;
      try {
         MethodHandle handle;
         char fst = name.charAt(0);
         if(fst == 230 || fst == 69 || fst == 232 || fst == 70) {
            f = resolveField(callId);
            Class<?> clazz = f.getDeclaringClass();
            String name2 = f.getName();
            Class<?> type2 = f.getType();
            if(fst == 230) handle = lookup.findGetter(clazz, name2, type2);
            else if(fst == 69) handle = lookup.findSetter(clazz, name2, type2);
            else if(fst == 232) handle = lookup.findStaticGetter(clazz, name2, type2);
            else handle = lookup.findStaticSetter(clazz, name2, type2);
         } else {
            m = resolveMethod(callId);
            Class<?> clazz = m.getDeclaringClass();
            String name2 = m.getName();
            Class[] params = m.getParameterTypes();
            Class<?> ret = m.getReturnType();
            MethodType mType = MethodType.methodType(ret, params);
            if(fst == 233) handle = lookup.findVirtual(clazz, name2, mType);
            else if (fst == 239) handle = lookup.findStatic(clazz, name2, mType);
            else handle = lookup.findSpecial(clazz, name2, mType, clazz);
         }
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch(Exception e) {
         throw new RuntimeException(
            new StringBuilder()
               .append(e.getClass().getName())
               .append(" : ")
               .append(f != null ? f.toString() : m != null ? m.toString() : " null ")
               .append(" : ")
               .append(e.toString())
               .toString()
         );
      }
   }
   private boolean canStep(TextField2 player) {
      if(player.isRiding()) return false;
      if(moveState.isBlocked()) return false;
      if(!(player.getMoveForward() > 0f)) return false;
      if(player.isInLiquid()) return false;
      if(player.getFoodData().getFoodLevel() <= 6) return false;
      if(player.isSneaking()) return false;
      return true;
   }

   public SpeedModule2() {
      super(Strings.get(541), 14828276, ModuleCategory.swatchA, Strings.get(542));
      this.speedSetting = new DecimalValue(
         this, 
         SpeedModule2.linkStringFirst(543, 304783179882259L), 
         0.95,
         0.6,
         1.0, 
         SpeedModule2.linkStringSecond(544, 304783179882259L), 
         ""
      );
      this.toggleSetting = new BooleanSetting(this, SpeedModule2.linkStringThird(545, 304783179882259L), false);
      this.timer = new Timer();
      this.addSettings(new ConfigItem[]{speedSetting, toggleSetting});
   }

   public boolean isSprintAllowed() { return true; }

   @Override
   public String describe() {
      return this.speedSetting.valueText();
   }

   @MethodHint
   public void onTick(OutgoingPacketEvent minecraft) {
      TextField2 entity = Settings.getPlayer();
      if(moveState == null) moveState = AppController.current.getModuleManager().getModule(MovementState.class);
      if (moveState.isBlocked()) return;
      this.lastMotionX = entity.getMotionX();
      this.lastMotionZ = entity.getMotionZ();
   }

   @MethodHint
   public void onUpdate(TickEvent event) {
      if (boostQueued) {
         event.getPlayer().setSprinting(false);
         sprintCancelled = true;
         boostQueued = false;
      }
   }

   @MethodHint
   public void onMove(DrawEvent event) {
      TextField2 entity = Settings.getPlayer();
      if(moveState == null) moveState = AppController.current.getModuleManager().getModule(MovementState.class);
      if (moveState.isBlocked()) return;
      if ((event.getPlayer().getMoveForward()) <= 0.0F) {
         return;
      }
      if (!entity.isTouchingWater()) {
         if(!this.isMovingForward(entity)) {
            return;
         }
      }
      double factor = 0.6;
      if (entity.getMotionX() != this.lastMotionX*factor) {
         return;
      }
      if (entity.getMotionZ() != this.lastMotionZ*factor) {
         return;
      }
      if (entity.isSneaking()) {
         return;
      }
      double speed = this.speedSetting.getValue().doubleValue();
      double motionX = (double)(entity.getMotionX()/factor);
      double motionZ = (double)(entity.getMotionZ()/factor);
      motionX*=speed; motionZ*=speed;
      entity.setMotionX(motionX);
      entity.setMotionZ(motionZ);
      if (this.toggleSetting.getCurrent()) {
         if (!this.timer.hasElapsed((long)500)) {
            return;
         }
         boostQueued = true;
         this.timer.reset();
      } else {
         entity.setSprinting(true);
      }
   }

   private boolean isMovingForward(TextField2 entity) {
      if (entity.getMoveForward() > 0.0f) {
         float yaw = entity.getYaw();
         float dirX = -MathUtil.sin(yaw * 3.1415927f / 180.0f);
         float dirZ = MathUtil.cos(yaw * 3.1415927f / 180.0f);
         double dPos = entity.getMotionX() * dirX + entity.getMotionZ() * dirZ;
         if (dPos > 0.0) {
            return true;
         }
         return false;
      }
      return false;
   }

   @MethodHint
   public void onSprintStateChange(SprintStateEvent event) {
      if (sprintCancelled && event.isNewStateSprinting()) {
         event.setCanceled(true);
         sprintCancelled = false;
      }
   }
}
