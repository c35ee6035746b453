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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class OverlayRenderer extends Module {
   private RegionScanner fillLayer;
   private final List<EntityBox> entries;
   private final DecimalValue scaleSetting;
   private final DecimalValue alphaSetting;
   private final BooleanSetting enabledSetting;
   private final List<SessionState> filters;
   Timer renderTimer;
   Timer refreshTimer;
   ArrayList<PendingEntry> pendingEntries;
   private RegionScanner lineLayer;
   private AtomicBoolean started;

   public SessionState findMatching(int targetBlockId, int targetMetadata) {
      Iterator<SessionState> iterator = this.filters.iterator();

      while (true) {
         if (iterator.hasNext()) {
            SessionState filter = iterator.next();

            try {
               if (!filter.matches(targetBlockId, targetMetadata)) {
                  continue;
               }

               return filter;
            } catch (RenderException e) {
               throw identity(e);
            }
         }

         return null;
      }
   }

   @Override
   public void initLayers() {
      try {
         if (Config3.getCachedValue() == 15)
            return;
         this.lineLayer = new RegionScanner(this.entries, this.filters, this.scaleSetting);
         this.fillLayer = new RegionScanner(this.entries, this.filters, this.alphaSetting);
         this.lineLayer.setForced(this.enabledSetting.getCurrent().booleanValue());
         this.fillLayer.setForced(this.enabledSetting.getCurrent().booleanValue());
         this.lineLayer.start2();
         this.fillLayer.start2();
      } catch (RenderException e) {
         throw identity(e);
      }
   }

   public OverlayRenderer() {
      super(Strings.get(216), -16737793, ModuleCategory.RENDER, Strings.get(217));
      this.filters = new ArrayList<SessionState>();
      this.scaleSetting = DecimalValue.withStep(this, decodeString0(218, 302490871446549L), decodeString1(219, 302490871446549L), "", 1.0, 50.0, 100.0, 1.0);
      this.alphaSetting = DecimalValue.withStep(this, decodeString2(220, 302490871446549L), decodeString3(221, 302490871446549L), decodeString4(222, 302490871446549L), 5.0,
            5.0, 5.0, 1.0);
      this.enabledSetting = BooleanSetting.create(this, decodeString5(223, 302490871446549L), false, decodeString6(224, 302490871446549L));
      this.refreshTimer = new Timer();
      this.renderTimer = new Timer();
      this.started = new AtomicBoolean(false);
      if (Config3.getCachedValue() == 15) {
         this.entries = new ArrayList<>();
      } else {
         this.entries = new CopyOnWriteArrayList<>();
      }

      this.addSettings(new ConfigItem[]{this.scaleSetting, this.enabledSetting});
      this.scheduleRefresh(50L, true);
      this.enabledSetting.addHook(setting -> {
         try {
            if (null != this.lineLayer) {
               this.lineLayer.setForced(this.enabledSetting.getCurrent().booleanValue());
               this.fillLayer.setForced(this.enabledSetting.getCurrent().booleanValue());
            }
         } catch (RenderException e) {
            throw identity(e);
         }
      });
   }

   @Override
   public void refreshEntries() {
      try {
         try {
            if (Config3.getCachedValue() != 15)
               return;
            if (!this.refreshTimer.hasElapsed(1000L))
               return;
            this.refreshTimer.reset();
            if (!Settings.getWorld().isLoaded())
               if (!Settings.getPlayer().isLoaded())
                  if (this.pendingEntries == null) {
                     this.pendingEntries = PendingPool.build(
                           new ArrayList<>(this.filters),
                           this.scaleSetting.getValue().intValue(),
                           this.enabledSetting.getCurrent().booleanValue()
                     );
                     return;
                  }
         } catch (RenderException e) {
            throw identity(e);
         }
      } catch (RenderException e) {
         throw identity(e);
      }
   }

   @MethodHint
   public void onRender(RenderEvent2 renderEvent) {
      try {
         if (this.renderTimer.hasElapsed(50L)) {
            this.rebuildEntries();
            this.renderTimer.reset();
         }
      } catch (RenderException e) {
         throw identity(e);
      }

      Settings.getTimer().setSpeed(1.0);
      BoxRenderer.pushGlState();
      GL11.glEnable(3042);
      GL11.glBlendFunc(770, 771);
      GL11.glLineWidth(1.5F);
      GL11.glDisable(3553);
      GL11.glEnable(2848);
      GL11.glDisable(2929);
      GL11.glDepthMask(false);
      double renderX = CameraState.getRenderX();
      double renderY = CameraState.getRenderY();
      double renderZ = CameraState.getRenderZ();
      double yOffset = 0.0;
      if (Config3.getCachedValue() >= 35) {
         yOffset = Settings.viewEntity().getPosition().getY() - renderY;
      }

      Iterator<EntityBox> iterator = this.entries.iterator();

      while (true) {
         while (true) {
            EntityBox entry;
            do {
               if (!iterator.hasNext()) {
                  GL11.glDepthMask(true);
                  GL11.glEnable(2929);
                  GL11.glEnable(3553);
                  GL11.glDisable(2848);
                  GL11.glDisable(3042);
                  GL11.glPopMatrix();
                  Settings.getTimer().setSpeed(1.0);
                  return;
               }

               entry = iterator.next();
            } while (!entry.isVisible());

            try {
               if (entry.segments != 0) {
                  BoxRenderer.drawBoundingBox(entry, renderX, renderY + yOffset, renderZ);
               }
            } catch (RenderException e) {
               throw identity(e);
            }
         }
      }
   }

   private void rebuildEntries() {
    try {
        if (Config3.getCachedValue() != 15) {
            return;
        }
        if (this.pendingEntries == null) {
            return;
        }
        if (Settings.getWorld().isLoaded()) {
            return;
        }

        this.entries.clear();

        LocalPlayer player = Settings.getPlayer();

        Iterator<PendingEntry> iterator = this.pendingEntries.iterator();

        while (iterator.hasNext()) {
            PendingEntry pending = iterator.next();

            SessionState filter = this.findMatching(
                    pending.getBlockId(),
                    pending.getMeta()
            );

            if (filter != null) {
                int x = pending.getX();
                int y = pending.getY();
                int z = pending.getZ();
                int blockId = pending.getBlockId();

                double distance = Geometry.distance3DPoint(player, x, y, z);
                int distanceInt = (int) distance;

                EntityBox entry = EntityBoxes.create(
                        x, y, z, blockId,
                        filter,
                        filter.getEnabledFlag(),
                        distanceInt
                );

                if (distanceInt < this.scaleSetting.getValue().doubleValue() + 10.0) {
                    this.entries.add(entry);
                } else {
                    EntityBoxes.release(entry);
                }
            }

            PendingPool.recycle(pending);
        }

        for (EntityBox entry : this.entries) {
            EntityBoxes.release(entry);
        }

        this.pendingEntries = null;

    } catch (RenderException e) {
        throw identity(e);
    }
}

   @Override
   public void reset() {
      try {
         if (Config3.getCachedValue() != 15) {
            this.lineLayer.stop();
            this.fillLayer.stop();
         }
      } catch (RenderException e) {
         throw identity(e);
      }

      this.entries.clear();
   }

   public void addFilter(SessionState newFilter) {
      this.filters.add(newFilter);
   }

   public void removeFilter(SessionState oldFilter) {
      this.filters.remove(oldFilter);
   }

   private static final Object[] linkCache = new Object[5];
   private static final String[] linkNames = new String[5];
   private static final int BOOTSTRAP_INVOKE = 0;

   // Resolves the target on first call, relinks the call site to it and invokes it.
   private static Object bootstrapInvoke(MethodHandles.Lookup lkp, MutableCallSite cs, String desc, MethodType mt, Object[] args) {
      try {
         long key = ((Long)args[args.length - 1]).longValue();
         MethodHandle target = resolveHandle(lkp, cs, desc, mt, key);
         cs.setTarget(MethodHandles.explicitCastArguments(target, mt));
         return target.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T)throwable;
   }

   private static RenderException identity(RenderException value) {
      return value;
   }

   // The first character of the spec selects the kind of member access.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String spec, MethodType mt, long key) {
      char op = spec.charAt(0);
      Method m = null;
      Field f = null;

      try {
         MethodHandle base;
         if (op == 102 || op == 241 || op == 209 || op == 84) {
            f = resolveField(key);
            Class<?> owner = f.getDeclaringClass();
            String name = f.getName();
            Class<?> type = f.getType();
            if (op == 102) {
               base = lookup.findGetter(owner, name, type);
            } else if (op == 241) {
               base = lookup.findSetter(owner, name, type);
            } else {
               base = op == 209 ? lookup.findStaticGetter(owner, name, type) : lookup.findStaticSetter(owner, name, type);
            }
         } else {
            m = resolveMethod(key);
            Class<?> owner = m.getDeclaringClass();
            String name = m.getName();
            MethodType sig = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (op == 83) {
               base = lookup.findVirtual(owner, name, sig);
            } else if (op == 197) {
               base = lookup.findStatic(owner, name, sig);
            } else {
               base = lookup.findSpecial(owner, name, sig, owner);
            }
         }

         return MethodHandles.dropArguments(base, mt.parameterCount() - 1, long.class);
      } catch (Exception e) {
         String msg = e.getClass().getName() + " : " + (f != null ? f.toString() : (m != null ? m.toString() : " null ")) + " : " + e.toString();
         throw new RuntimeException(msg);
      }
   }

   private static void initTables() {
      linkCache[0] = "";
      linkCache[1] = int.class;
      linkNames[1] = "java/lang/Integer";
      linkCache[2] = "";
      linkCache[3] = "";
      linkCache[4] = "";
   }

   static {
      initTables();
   }

   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object ref = linkCache[index];
      if (!(ref instanceof String)) {
         return (Field)ref;
      } else {
         String spec = linkNames[index];
         int p0 = spec.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, p0), 36));
         int p1 = p0 + 1;
         int p2 = spec.indexOf(8, p1);
         String name = spec.substring(p1, p2);
         Class<?> type = resolveClass(Long.parseLong(spec.substring(p2 + 1), 36));

         Class<?> cls = owner;
         while (true) {
            Field field = getMatchingField(cls, name, type);
            if (field != null) {
               linkCache[index] = field;
               return field;
            }

            Class<?>[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  Field found = findField(ifaces[i], name, type);
                  if (found != null) {
                     linkCache[index] = found;
                     return found;
                  }
               }
            }

            if (cls.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            cls = cls.getSuperclass();
            if (cls == null) {
               cls = resolveClass(219847430765571L);
            }
         }
      }
   }

   private static Field getMatchingField(Class<?> owner, String name, Class<?> type) {
      Field[] fields = owner.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         if (fields[i].getName().equals(name) && fields[i].getType() == type) {
            return fields[i];
         }
      }

      return null;
   }

   private static Field findField(Class<?> cls, String name, Class<?> type) {
      Field field = getMatchingField(cls, name, type);
      if (field != null) {
         return field;
      } else {
         Class<?>[] ifaces = cls.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
               Field result = findField(ifaces[i], name, type);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object ref = linkCache[index];
      if (!(ref instanceof String)) {
         return (Method)ref;
      } else {
         String spec = linkNames[index];
         int p0 = spec.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, p0), 36));
         int p1 = p0 + 1;
         int p2 = spec.indexOf(8, p1);
         String name = spec.substring(p1, p2);
         int paramCount = -1;
         int scan = p2;

         do {
            paramCount++;
            scan++;
         } while ((scan = spec.indexOf(8, scan)) > -1);

         Class<?>[] params = new Class[paramCount - 1];
         Class<?> returnType = null;
         int pos = p2 + 1;

         // The last listed type is the return type, the ones before it are the parameters.
         for (int i = 0; i < paramCount; i++) {
            int end = spec.indexOf(8, pos);
            returnType = resolveClass(Long.parseLong(spec.substring(pos, end), 36));
            if (i < params.length) {
               params[i] = returnType;
            }

            pos = end + 1;
         }

         Class<?> cls = owner;

         while (true) {
            Method method = getMatchingMethod(cls, name, returnType, params.length, params);
            if (method != null) {
               linkCache[index] = method;
               return method;
            }

            if (cls.getName().equals("java.lang.Object")) {
               break;
            }

            cls = cls.getSuperclass();
            if (cls == null) {
               resolveClass(219847430765571L);
               break;
            }
         }

         cls = owner;

         while (true) {
            Class<?>[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
               for (int i = 0; i < ifaces.length; i++) {
                  Method found = findMethod(ifaces[i], name, returnType, params.length, params);
                  if (found != null) {
                     linkCache[index] = found;
                     return found;
                  }
               }
            }

            if (cls.getName().equals("java.lang.Object")) {
               break;
            }

            cls = cls.getSuperclass();
            if (cls == null) {
               cls = resolveClass(219847430765571L);
            }
         }

         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for (int i = 0; i < params.length; i++) {
            sb.append(params[i].getName());
            if (i + 1 < params.length) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      }
   }

   private static Method getMatchingMethod(Class<?> owner, String name, Class<?> ret, int paramCount, Class<?>[] params) {
      Method[] methods = owner.getDeclaredMethods();

      for (int i = 0; i < methods.length; i++) {
         if (methods[i].getName().equals(name) && methods[i].getReturnType() == ret) {
            Class<?>[] parameterTypes = methods[i].getParameterTypes();
            if (parameterTypes.length == paramCount) {
               boolean matches = true;
               for (int p = 0; p < paramCount; p++) {
                  if (parameterTypes[p] != params[p]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return methods[i];
               }
            }
         }
      }

      return null;
   }

   private static Method findMethod(Class<?> owner, String name, Class<?> ret, int paramCount, Class<?>[] params) {
      Method method = getMatchingMethod(owner, name, ret, paramCount, params);
      if (method != null) {
         return method;
      } else {
         Class<?>[] ifaces = owner.getInterfaces();
         if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
               Method result = findMethod(ifaces[i], name, ret, paramCount, params);
               if (result != null) {
                  return result;
               }
            }
         }

         return null;
      }
   }

   private static Class<?> resolveClass(long key) {
      int index = decodeIndex(key);
      Object ref = linkCache[index];

      try {
         if (ref instanceof String) {
            ref = Class.forName(linkNames[index]);
            linkCache[index] = ref;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)ref;
   }

   // Decodes the descriptor stored at the key's index once and caches it in linkNames.
   private static int decodeIndex(long key) {
      int index = (int)(key >>> 46);
      if (linkNames[index] != null) {
         return index;
      } else {
         Object ref = linkCache[index];
         if (!(ref instanceof String)) {
            return index;
         } else {
            int offset = 0;

            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  offset = 18;
                  break;
               case 1:
                  offset = 56;
                  break;
               case 2:
                  offset = 2;
                  break;
               case 3:
                  offset = 30;
                  break;
               case 4:
                  offset = 25;
                  break;
               case 5:
                  offset = 13;
                  break;
               case 6:
                  offset = 4;
                  break;
               case 7:
                  offset = 63;
                  break;
               case 8:
                  offset = 36;
                  break;
               case 9:
                  offset = 52;
                  break;
               case 10:
                  offset = 33;
                  break;
               case 11:
                  offset = 14;
                  break;
               case 12:
                  offset = 26;
                  break;
               case 13:
                  offset = 37;
                  break;
               case 14:
                  offset = 35;
                  break;
               case 15:
                  offset = 59;
                  break;
               case 16:
                  offset = 48;
                  break;
               case 17:
                  offset = 21;
                  break;
               case 18:
                  offset = 62;
                  break;
               case 19:
                  offset = 57;
                  break;
               case 20:
                  offset = 55;
                  break;
               case 21:
                  offset = 42;
                  break;
               case 22:
                  offset = 34;
                  break;
               case 23:
                  offset = 12;
                  break;
               case 24:
                  offset = 47;
                  break;
               case 25:
                  offset = 53;
                  break;
               case 26:
                  offset = 58;
                  break;
               case 27:
                  offset = 29;
                  break;
               case 28:
                  offset = 45;
                  break;
               case 29:
                  offset = 20;
                  break;
               case 30:
                  offset = 1;
                  break;
               case 31:
                  offset = 28;
                  break;
               case 32:
                  offset = 8;
                  break;
               case 33:
                  offset = 6;
                  break;
               case 34:
                  offset = 51;
                  break;
               case 35:
                  offset = 11;
                  break;
               case 36:
                  offset = 22;
                  break;
               case 37:
                  offset = 60;
                  break;
               case 38:
                  offset = 61;
                  break;
               case 39:
                  offset = 19;
                  break;
               case 40:
                  offset = 50;
                  break;
               case 41:
                  offset = 54;
                  break;
               case 42:
                  offset = 44;
                  break;
               case 43:
                  offset = 7;
                  break;
               case 44:
                  offset = 40;
                  break;
               case 45:
                  offset = 3;
                  break;
               case 46:
                  offset = 10;
                  break;
               case 47:
                  offset = 15;
                  break;
               case 48:
                  offset = 46;
                  break;
               case 49:
                  offset = 39;
                  break;
               case 50:
                  offset = 43;
                  break;
               case 51:
                  offset = 24;
                  break;
               case 52:
                  offset = 5;
                  break;
               case 53:
                  offset = 27;
                  break;
               case 54:
                  offset = 31;
                  break;
               case 55:
                  offset = 38;
                  break;
               case 56:
                  offset = 16;
                  break;
               case 57:
                  offset = 49;
                  break;
               case 58:
                  offset = 32;
                  break;
               case 59:
                  offset = 0;
                  break;
               case 60:
                  offset = 23;
                  break;
               case 61:
                  offset = 41;
                  break;
               case 62:
                  offset = 9;
                  break;
               default:
                  offset = 17;
                  break;
            }

            int[] shifts = new int[6];

            for (int i = 0; i < 6; i++) {
               int val = (int)(key >>> 7 * (5 - i) & 127L);
               int adjusted = val - offset;
               if (adjusted < 0) {
                  adjusted += 128;
               }

               shifts[i] = adjusted;
            }

            char[] chars = ((String)ref).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = shifts[i % 6];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= mask;
            }

            String result = new String(chars);
            linkNames[index] = result;
            return index;
         }
      }
   }

   private static CallSite callSiteBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MutableCallSite callSite = new MutableCallSite(type);
         MethodHandle handle = MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                     invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()),
                     0,
                     lookup,
                     callSite,
                     name,
                     type
               ),
               type
         );
         callSite.setTarget(handle);
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static MethodHandle invokeBootstrapHandle() {
      LinkageCell cached = LinkageCell.cells.get(BOOTSTRAP_INVOKE);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(BOOTSTRAP_INVOKE, MethodHandles.lookup().findStatic(OverlayRenderer.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            cached = LinkageCell.keep(BOOTSTRAP_INVOKE, null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            cached = LinkageCell.keep(BOOTSTRAP_INVOKE, null, error);
         }
      }

      return (MethodHandle) cached.get();
   }

   private static MethodType invokeBootstrapType() {
      return MethodType.methodType(
            Object.class,
            new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   private static String decodeString0(int offset, long key) {
      LinkageCell cached = LinkageCell.cells.get(1);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(
                  1,
                  LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                  null
            );
         } catch (LinkageError error) {
            cached = LinkageCell.keep(1, null, error);
         }
      }

      try {
         return (String) (
               (CallSite) cached.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable t) {
         throw LinkageCell.pass(t);
      }
   }

   private static MethodHandle callSiteBootstrapHandle() {
      LinkageCell cached = LinkageCell.cells.get(2);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(2, MethodHandles.lookup().findStatic(OverlayRenderer.class, "", callSiteBootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            cached = LinkageCell.keep(2, null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            cached = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle) cached.get();
   }

   private static MethodType callSiteBootstrapType() {
      return MethodType.methodType(
            CallSite.class,
            new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class}
      );
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   private static String decodeString1(int offset, long key) {
      LinkageCell cached = LinkageCell.cells.get(3);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(
                  3,
                  LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                  null
            );
         } catch (LinkageError error) {
            cached = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String) (
               (CallSite) cached.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable t) {
         throw LinkageCell.pass(t);
      }
   }

   private static String decodeString2(int offset, long key) {
      LinkageCell cached = LinkageCell.cells.get(4);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(
                  4,
                  LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                  null
            );
         } catch (LinkageError error) {
            cached = LinkageCell.keep(4, null, error);
         }
      }

      try {
         return (String) (
               (CallSite) cached.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable t) {
         throw LinkageCell.pass(t);
      }
   }

   private static String decodeString3(int offset, long key) {
      LinkageCell cached = LinkageCell.cells.get(5);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(
                  5,
                  LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                  null
            );
         } catch (LinkageError error) {
            cached = LinkageCell.keep(5, null, error);
         }
      }

      try {
         return (String) (
               (CallSite) cached.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable t) {
         throw LinkageCell.pass(t);
      }
   }

   private static String decodeString4(int offset, long key) {
      LinkageCell cached = LinkageCell.cells.get(6);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(
                  6,
                  LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                  null
            );
         } catch (LinkageError error) {
            cached = LinkageCell.keep(6, null, error);
         }
      }

      try {
         return (String) (
               (CallSite) cached.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable t) {
         throw LinkageCell.pass(t);
      }
   }

   private static String decodeString5(int offset, long key) {
      LinkageCell cached = LinkageCell.cells.get(7);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(
                  7,
                  LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                  null
            );
         } catch (LinkageError error) {
            cached = LinkageCell.keep(7, null, error);
         }
      }

      try {
         return (String) (
               (CallSite) cached.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable t) {
         throw LinkageCell.pass(t);
      }
   }

   private static String decodeString6(int offset, long key) {
      LinkageCell cached = LinkageCell.cells.get(8);
      if (cached == null) {
         try {
            cached = LinkageCell.keep(
                  8,
                  LinkageCell.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                  null
            );
         } catch (LinkageError error) {
            cached = LinkageCell.keep(8, null, error);
         }
      }

      try {
         return (String) (
               (CallSite) cached.get()).getTarget().invokeExact(offset, key);
      } catch (Throwable t) {
         throw LinkageCell.pass(t);
      }
   }

   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new LinkageCell(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
