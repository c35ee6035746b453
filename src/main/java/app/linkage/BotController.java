package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class BotController {
   private static final Object[] cache = new Object[5];
   private static final String[] decodedNames = new String[5];
   private SourceAccessor entity;
   private final Timer pathHelper = new Timer();
   private boolean active;
   private boolean attacking;
   private int idleTicks;
   private int tickCount;
   private int cooldown = 20;
   private float budget = 20.0F;
   private float accumulated;
   private boolean forced;
   private ValueHandle targetFinder;
   private float range = 5.0F;

   static {
      initTables();
   }

   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findFieldInInterfaces(interfaces[i], name, type);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if(found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   public BotController(SourceAccessor entity) {
      this.entity = entity;
   }

   static boolean setAttacking(BotController controller, boolean attacking) {
      return (controller.attacking = attacking);
   }

   static int setCooldown(BotController controller, int cooldown) {
      return (controller.cooldown = cooldown);
   }

   static float setRange(BotController controller, float range) {
      return (controller.range = range);
   }

   static float setAccumulated(BotController controller, float accumulated) {
      return (controller.accumulated = accumulated);
   }

   static float getBudget(BotController controller) {
      return controller.budget;
   }

   static boolean setForced(BotController controller, boolean forced) {
      return (controller.forced = forced);
   }

   static int setIdleTicks(BotController controller, int idleTicks) {
      return (controller.idleTicks = idleTicks);
   }

   static int setTickCount(BotController controller, int tickCount) {
      return (controller.tickCount = tickCount);
   }

   static boolean setActive(BotController controller, boolean active) {
      return (controller.active = active);
   }

   static SourceAccessor setEntity(BotController controller, SourceAccessor entity) {
      return (controller.entity = entity);
   }

   static float setBudget(BotController controller, float budget) {
      return (controller.budget = budget);
   }

   static Timer getPathHelper(BotController controller) {
      return controller.pathHelper;
   }

   static ValueHandle setTargetFinder(BotController controller, ValueHandle targetFinder) {
      return (controller.targetFinder = targetFinder);
   }

   // Bootstrap for dynamic call sites: the first call resolves the real target and relinks the site.
   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(
            MethodHandles.insertArguments(linkerHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}),
            type
         ));
         return site;
      } catch (Exception exception) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
      }
   }

   private static RenderException passThrough(RenderException exception) {
      return exception;
   }

   public boolean move(double deltaY, boolean touching) {
      float height = (float)(this.entity.getPosY() - this.entity.getPrevPosY());
      if(Config3.getCachedValue() > 13) {
         PackedPosition blockpos = PackedPosition.packRounded(MathUtil.floor(this.entity.getPosX2()), MathUtil.floor(this.entity.getPosY() - 0.20000000298023224D), MathUtil.floor(this.entity.getPosZ()));
         RemoteHandle Cacheable = Settings.getWorld().getBlock(blockpos).getState();
         if(Cacheable.getMaterial().equals(ColorSource.empty())) {
            RemoteHandle blockstate1 = Settings.getWorld().getBlock(blockpos.below()).getState();
            if(blockstate1.is(Constants.FENCE) || blockstate1.is(Constants.WALL) || blockstate1.is(Constants.FENCE_GATE)) {
               blockpos = blockpos.below();
               Cacheable = Settings.getWorld().getBlock(blockpos).getState();
            }
         }

         height += this.entity.getRenderPitch();
         this.entity.moveTo(deltaY, touching, Cacheable, blockpos);
      } else {
         this.entity.teleportTo(deltaY, touching);
      }

      if(this.entity.isTouchingWater() && height > 0.0F) {
         float bonus = 0.0F;
         GlDepthHolder effect = this.entity.getEffect(EffectKeys.jumpBoost());
         if(effect.isPresent()) {
            bonus = effect.getAmplifier() + 1;
         }

         int damage = MathUtil.ceil(height - 3.0F - bonus);
         if(damage > 0) {
            this.budget -= (float)damage;
            return true;
         }
      }

      return false;
   }

   private boolean shouldRecover() {
      boolean drained = false;
      if(this.budget >= 20.0F) {
         this.idleTicks = 0;
      }

      if(this.budget > 0.0F && this.budget < 20.0F) {
         if(++this.idleTicks < 80) {
            return false;
         }

         if(this.entity.isExposed() && !Settings.getRules().isEnabled(EffectKeys.naturalRegeneration())) {
            return false;
         }

         ++this.budget;
         this.accumulated += 3.0F;
         this.idleTicks = 0;
      } else if(this.cooldown > 0) {
         this.idleTicks = 0;
      } else {
         ++this.idleTicks;
         if(this.idleTicks < 80) {
            return false;
         }

         if(this.budget > 1.0F) {
            --this.budget;
            drained = true;
         }

         this.idleTicks = 0;
      }

      return drained;
   }

   public void tick() {
      ++this.tickCount;
      this.pathHelper.update();
      if(this.budget > 20.0F) {
         this.budget = 20.0F;
      }

      boolean fell = Converter2.options.fallDamage() && this.move(this.entity.getPosY() - this.entity.getPrevPosY(), this.entity.isTouchingWater());
      boolean recovered = Converter2.options.regeneration() && this.shouldRecover();
      if(this.active) {
         this.accumulated += 0.3F;
         if(this.attacking && this.tickCount <= 11) {
            boolean nearby = false;
            ItemListQuery entitySelector = Settings.getEntityQuery();
            if(entitySelector.isAvailable()) {
               List entries = entitySelector.getEntries();
               if(entries.size() > 0) {
                  for(Tether entity : (List<Tether>)entries) {
                     if(entity.getKind().getName().equalsIgnoreCase(invoke(413, 282831439428945L))
                        && !this.entity.isExcluded()
                        && this.entity.distanceTo(entity) < 1.1D
                        && entity.getPosY() < this.entity.getPosY() + 2.5D
                        && !Geometry.isObstructed(this.entity, entity)) {
                        nearby = true;
                        break;
                     }
                  }
               }
            }

            float damage = Converter2.computeDamage(this.targetFinder, this.entity, this.forced, nearby);
            this.budget -= damage;
            this.attacking = false;
         } else if(!fell && !recovered && this.entity.isExposed()) {
            this.budget -= Converter2.computeIdleDamage(this.entity, false, 1.0F);
         }

         this.active = false;
         this.forced = false;
      }
   }

   private static Class resolveClass(long key) {
      Object unusedValue = null;
      int index = decodeIndex(key);
      Object cached = cache[index];
      Class type;
      if(cached instanceof String) {
         try {
            type = Class.forName(decodedNames[index]);
         } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
         }

         cache[index] = type;
      } else {
         type = (Class)cached;
      }

      return type;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for(Field field : owner.getDeclaredFields()) {
         if(field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static void initTables() {
      Object[] table = cache;
      table[0] = "";
      table[1] = Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
   }

   // Entry format: owner class key, field name and field type key, separated by char 8.
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if(cached instanceof String) {
         String spec = decodedNames[index];
         int nameStart = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, nameStart), 36));
         ++nameStart;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         ++nameEnd;
         Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
         Class current = owner;

         while(true) {
            Field field = findDeclaredField(current, name, type);
            if(field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field found = findFieldInInterfaces(interfaces[i], name, type);
                  if(found != null) {
                     cache[index] = found;
                     return found;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(218817157363659L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   // Entry format: owner class key, method name, parameter type keys and return type key, separated by char 8.
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if(cached instanceof String) {
         String spec = decodedNames[index];
         int nameStart = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, nameStart), 36));
         ++nameStart;
         int nameEnd = spec.indexOf(8, nameStart);
         String name = spec.substring(nameStart, nameEnd);
         int count = -1;
         int position = nameEnd;

         do {
            ++count;
            ++position;
         } while((position = spec.indexOf(8, position)) > -1);

         int parameterCount = count - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int start = nameEnd + 1;

         for(int i = 0; i < count; ++i) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if(i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if(method != null) {
               cache[index] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            if((current = current.getSuperclass()) == null) {
               resolveClass(218817157363659L);
               break;
            }
         }

         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if(method != null) {
                     cache[index] = method;
                     return method;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if(current == null) {
               current = resolveClass(218817157363659L);
            }
         }

         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name);
         buffer.append('(');

         int i = 0;
         while(i < parameterCount) {
            buffer.append(parameterTypes[i].getName());
            if(++i < parameterCount) {
               buffer.append(", ");
            }
         }

         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         return (Method)cached;
      }
   }

   private static String invoke(int id, long key) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.makeSite(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", decoderType()}), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   // Decodes the cached name entry selected by the key in place and returns its index.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if(decodedNames[index] != null) {
         return index;
      } else {
         Object raw = cache[index];
         if(!(raw instanceof String)) {
            return index;
         } else {
            byte shift;
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 15;
               break;
            case 1:
               shift = 8;
               break;
            case 2:
               shift = 44;
               break;
            case 3:
               shift = 54;
               break;
            case 4:
               shift = 58;
               break;
            case 5:
               shift = 48;
               break;
            case 6:
               shift = 51;
               break;
            case 7:
               shift = 45;
               break;
            case 8:
               shift = 56;
               break;
            case 9:
               shift = 24;
               break;
            case 10:
               shift = 50;
               break;
            case 11:
               shift = 41;
               break;
            case 12:
               shift = 28;
               break;
            case 13:
               shift = 22;
               break;
            case 14:
               shift = 35;
               break;
            case 15:
               shift = 11;
               break;
            case 16:
               shift = 32;
               break;
            case 17:
               shift = 34;
               break;
            case 18:
               shift = 5;
               break;
            case 19:
               shift = 18;
               break;
            case 20:
               shift = 55;
               break;
            case 21:
               shift = 57;
               break;
            case 22:
               shift = 36;
               break;
            case 23:
               shift = 26;
               break;
            case 24:
               shift = 12;
               break;
            case 25:
               shift = 52;
               break;
            case 26:
               shift = 20;
               break;
            case 27:
               shift = 33;
               break;
            case 28:
               shift = 31;
               break;
            case 29:
               shift = 6;
               break;
            case 30:
               shift = 37;
               break;
            case 31:
               shift = 23;
               break;
            case 32:
               shift = 63;
               break;
            case 33:
               shift = 40;
               break;
            case 34:
               shift = 13;
               break;
            case 35:
               shift = 47;
               break;
            case 36:
               shift = 4;
               break;
            case 37:
               shift = 9;
               break;
            case 38:
               shift = 2;
               break;
            case 39:
               shift = 39;
               break;
            case 40:
               shift = 17;
               break;
            case 41:
               shift = 25;
               break;
            case 42:
               shift = 60;
               break;
            case 43:
               shift = 10;
               break;
            case 44:
               shift = 30;
               break;
            case 45:
               shift = 21;
               break;
            case 46:
               shift = 46;
               break;
            case 47:
               shift = 38;
               break;
            case 48:
               shift = 53;
               break;
            case 49:
               shift = 62;
               break;
            case 50:
               shift = 43;
               break;
            case 51:
               shift = 27;
               break;
            case 52:
               shift = 29;
               break;
            case 53:
               shift = 16;
               break;
            case 54:
               shift = 61;
               break;
            case 55:
               shift = 3;
               break;
            case 56:
               shift = 7;
               break;
            case 57:
               shift = 49;
               break;
            case 58:
               shift = 0;
               break;
            case 59:
               shift = 42;
               break;
            case 60:
               shift = 19;
               break;
            case 61:
               shift = 1;
               break;
            case 62:
               shift = 14;
               break;
            default:
               shift = 59;
            }

            byte offset = shift;
            int[] mask = new int[6];

            for(int i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if(value < 0) {
                  value += 128;
               }

               mask[i] = value;
            }

            char[] chars = ((String)raw).toCharArray();

            for(int position = 0; position < chars.length; ++position) {
               int bits = mask[position % mask.length];
               if(bits == 0) {
                  break;
               }

               chars[position] ^= bits;
            }

            decodedNames[index] = new String(chars);
            return index;
         }
      }
   }

   private static Object linkDynamic(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object resolved = null;
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         // 220 getter, 237 setter, 163 static getter, 186 static setter; anything else is a method
         if(kind == 220 || kind == 237 || kind == 163 || kind == 186) {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if(kind == 220) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if(kind == 237) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if(kind == 163) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(kind == 69) {
               handle = lookup.findVirtual(owner, methodName, methodType);
            } else if(kind == 100) {
               handle = lookup.findStatic(owner, methodName, methodType);
            } else {
               handle = lookup.findSpecial(owner, methodName, methodType, owner);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception exception) {
         throw new RuntimeException(
            exception.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + exception.toString()
         );
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for(Method method : owner.getDeclaredMethods()) {
         if(method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if(actualTypes.length == parameterCount) {
               int i = 0;

               while(true) {
                  if(i >= parameterCount) {
                     return method;
                  }

                  if(actualTypes[i] != parameterTypes[i]) {
                     break;
                  }

                  ++i;
               }
            }
         }
      }

      return null;
   }

   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(BotController.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decoderType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle linkerHandle() {
      CallLinkage linked = CallLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(BotController.class, "", linkerType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkerType() {
      Class<?>[] parameters = {Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class CallLinkage {
      static final AtomicReferenceArray<BotController.CallLinkage> cells = new AtomicReferenceArray<BotController.CallLinkage>(3);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static BotController.CallLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new BotController.CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object makeSite(MethodHandle bootstrap, Object[] arguments) {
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

      static Object constant(MethodHandle bootstrap, Object[] arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(made);
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
