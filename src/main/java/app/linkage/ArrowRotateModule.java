/*
 * Lets the player turn the camera with the arrow keys while a screen is open, and calls
 * KeyBind.refresh on a fixed set of bindings while that is allowed. Update events ask canRotate
 * and, while it holds, refresh the bindings and set the rotating flag; the first update after it
 * stops refreshes all six bindings once through restoreCamera and clears the flag. Input-update
 * events apply pitch and yaw steps for held arrow keys under the same check. Below the module,
 * packed long keys pick slots of two shared five-entry tables, whose text is decoded on first use
 * and then resolved to classes, methods and fields that are cached in place. Call sites start on a
 * generic invoker, resolve their real target on the first call and then relink to it, while
 * CallSiteCache keeps the first linked site, handle or linkage error stored for each cell.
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

public class ArrowRotateModule extends ClientModule {
   /**
    * When on, canRotate also requires the screen to be both a container and an inventory type.
    */
   private final BooleanSetting suspendSetting;
   /**
    * When on, onUpdate refreshes a sixth binding, the one from getSamplerA, on top of the usual
    * five.
    */
   private final BooleanSetting restoreSetting;
   /**
    * True while the last player update found canRotate true; it lets onUpdate call restoreCamera
    * exactly once when rotation stops.
    */
   private boolean rotating;
   /**
    * Gates all arrow-key handling in onInputUpdate.
    */
   private final BooleanSetting enabledSetting;
   /**
    * Per slot, either a String, meaning not resolved yet, or the resolved Class, Method or Field;
    * the instanceof String tests elsewhere rely on this.
    */
   private static final Object[] chars = new Object[5];
   /**
    * Decoded text per slot, null until decodeIndex fills it; a non-null entry makes decodeIndex
    * return without decoding.
    */
   private static final String[] objs;

   static {
      // Must be created before restoreCamera2 runs, since that method writes objs[1].
      objs = new String[5];
      restoreCamera2();
   }

   @Override
   public boolean isExperimental() {
      return false;
   }

   public ArrowRotateModule() {
      super(Strings.get(3176), (new Color(193, 113, 0)).getRGB(), ModuleCategory.swatchA, Strings.get(3177));
      this.suspendSetting = BooleanSetting.create(this, stringSite0(3178, 340707074767164L), false, stringSite1(3179, 340707074767164L));
      this.restoreSetting = BooleanSetting.create(this, stringSite2(3180, 340707074767164L), false, stringSite3(3181, 340707074767164L));
      this.enabledSetting = BooleanSetting.create(this, stringSite4(3182, 340707074767164L), false, stringSite5(3183, 340707074767164L));
      this.enabledSetting.setEnabled8(true);
      // Settings are added one call at a time, so they are registered in the order suspend,
      // restore, enabled.
      this.addSettings(new ConfigItem[]{this.suspendSetting});
      this.addSettings(new ConfigItem[]{this.restoreSetting});
      this.addSettings(new ConfigItem[]{this.enabledSetting});
   }

   public boolean canRotate() {
      // Because && binds tighter than ||, the middle test passes when the screen is both a
      // container and an inventory type, or when suspendSetting is off; with suspend on, a screen
      // that is only a container fails. Any text-type screen fails, and
      // ModuleManager2.activeScreen must be null.
      return !Settings.getScreen().isEmpty() && ModuleManager2.activeScreen == null && ((Settings.getScreen().isType(Constants.CONTAINER_SCREEN) && Settings.getScreen().isType(Constants.INVENTORY_SCREEN) || !this.suspendSetting.getCurrent()) && !Settings.getScreen().isType(Constants.TEXT_SCREEN));
   }

   /**
    * Acts only on events whose entity is a player type. While rotation is allowed each call
    * refreshes five bindings, or six with restoreSetting on, and returns early so the flag is not
    * cleared. After that, only the first call that still sees rotating set refreshes all six;
    * later calls do nothing until rotation resumes. The catch rethrows the same exception
    * unchanged.
    */
   @MethodHint
   public void onUpdate(ObjectWrapper event) {
      try {
         if (!event.getEntity().isType(Constants.PLAYER_ENTITY)) {
            return;
         }
         if (this.canRotate()) {
            this.rotating = true;
            GameSettings setting = Settings.getGameSettings();
            KeyBind.refresh(setting.getSamplerZ()); KeyBind.refresh(setting.getSamplerM()); KeyBind.refresh(setting.getSamplerI()); KeyBind.refresh(setting.getSamplerJ()); KeyBind.refresh(setting.getSamplerQ());
            if (this.restoreSetting.getCurrent()) {
               KeyBind.refresh(setting.getSamplerA());
            }
            return;
         }

         if (this.rotating) {
            this.restoreCamera();
         }
         this.rotating = false;
      } catch (RenderException e) {
         throw e;
      }
   }

   /**
    * Each call moves the camera one fixed step per held arrow key: 3 degrees of pitch and 5 of
    * yaw. Nothing happens unless enabledSetting is on and canRotate holds. Up and down are checked
    * in that order on the same call, so holding both usually leaves the pitch where it was.
    */
   @MethodHint
   public void onInputUpdate(MotionEvent2 event) {
      if (this.enabledSetting.getCurrent()) {
         LocalPlayer settings = Settings.getPlayer();
         if (this.canRotate()) {
            // arrow key codes: 38 up, 40 down, 37 left, 39 right
            try {
               // The guard tests the unclamped step against -90 and the clamp then caps it at
               // -89.5: from -86.6 the step gives -89.6, which passes and is clamped to -89.5;
               // from -88 the step gives -91, which fails, so the pitch stays at -88.
               if (KeyInput.isKeyDown(38) && settings.getPitch() - 3.0F > -90.0F) {
                  settings.setPitch(MathUtil.clamp(settings.getPitch() - 3.0F, -89.5F, 89.5F));
               }
            } catch (RenderException e) {
               throw e;
            }

            try {
               // Mirror of the up case: from 86.6 the step gives 89.6, clamped to 89.5; from 87
               // the step gives 90, which is not below 90, so the pitch stays at 87.
               if (KeyInput.isKeyDown(40) && settings.getPitch() + 3.0F < 90.0F) {
                  settings.setPitch(MathUtil.clamp(settings.getPitch() + 3.0F, -89.5F, 89.5F));
               }
            } catch (RenderException e) {
               throw e;
            }

            try {
               // Yaw has no clamp or wrap here: each call with the key held subtracts 5, so 0
               // becomes -5, then -10, and so on without bound.
               if (KeyInput.isKeyDown(37)) {
                  settings.setYaw(settings.getYaw() - 5.0F);
               }
            } catch (RenderException e) {
               throw e;
            }

            try {
               if (KeyInput.isKeyDown(39)) {
                  settings.setYaw(settings.getYaw() + 5.0F);
               }
            } catch (RenderException e) {
               throw e;
            }

         }
      }
   }

   /**
    * With a screen present, all six bindings are set to not pressed through setKeyState; without
    * one, they are refreshed through restoreCamera. The rotating flag is left as it is, so a later
    * update outside canRotate can still call restoreCamera once.
    */
   @Override
   public void restoreDefaults() {
      if (Settings.getScreen().isPresent()) {
         GameSettings s = Settings.getGameSettings();
         KeyBind.setKeyState(s.getSamplerZ(), false); KeyBind.setKeyState(s.getSamplerM(), false); KeyBind.setKeyState(s.getSamplerI(), false); KeyBind.setKeyState(s.getSamplerJ(), false); KeyBind.setKeyState(s.getSamplerQ(), false); KeyBind.setKeyState(s.getSamplerA(), false);
      } else {
         this.restoreCamera();
      }

   }

   /**
    * Covers the five bindings onUpdate always refreshes plus the optional sixth, so ending
    * rotation refreshes that one too even when restoreSetting is off.
    */
   private void restoreCamera() {
      GameSettings setting = Settings.getGameSettings();
      KeyBind.refresh(setting.getSamplerZ()); KeyBind.refresh(setting.getSamplerM()); KeyBind.refresh(setting.getSamplerI()); KeyBind.refresh(setting.getSamplerJ()); KeyBind.refresh(setting.getSamplerQ()); KeyBind.refresh(setting.getSamplerA());
   }

   /**
    * The first target is the invoker handle with the lookup, this site, the name and the type
    * bound in front and every call argument collected into one Object[]. explicitCastArguments
    * adapts that Object-returning shape to the site's own type. The first call therefore reaches
    * the invoker, which can relink this same site; a failure while building is reported as a
    * RuntimeException naming the site and its type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
      MutableCallSite mcs = new MutableCallSite(methodType);
      try {
         mcs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[]{lookup, mcs, string, methodType}), methodType));
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), e);
      }

      return mcs;
   }

   /**
    * Throws any Throwable, checked or not, unchanged: the cast to T is unchecked and erased, so no
    * throws clause of the real type is needed, and the declared return only lets callers write
    * throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Returns its argument unchanged.
    */
   private static RenderException wrapException(RenderException xe) {
      return xe;
   }

   /**
    * Scans only the methods declared on clazz itself and returns the first one whose name, return
    * type and exact parameter list match. Types are compared by identity, so a subtype or boxed
    * type never counts as a match. types must hold at least len entries. Returns null when none
    * matches.
    */
   private static Method findDeclaredMethod(Class clazz, String methodName, Class type, int len, Class[] types) {
      Method[] methods = clazz.getDeclaredMethods();
      int count = methods.length;

      for(int i = 0; i < count; ++i) {
         Method cand = methods[i];
         if (cand.getName().equals(methodName) && cand.getReturnType() == type) {
            Class[] tmts = cand.getParameterTypes();
            if (tmts.length == len) {
               int k;
               // The empty loop advances k while parameters match; k reaches len only if every
               // position matched, and with len 0 any zero-parameter method with the right name
               // and return type matches at once.
               for(k = 0; k < len && tmts[k] == types[k]; ++k) {
               }

               if (k == len) {
                  return cand;
               }
            }
         }
      }

      return null;
   }

   /**
    * Tries the methods declared on clazz, then recurses depth first through its interfaces in the
    * order getInterfaces gives, returning the first hit; superclasses are not visited here.
    */
   private static Method findMethodInHierarchy(Class clazz, String methodName, Class type, int len, Class[] types) {
      Method method = findDeclaredMethod(clazz, methodName, type, len, types);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findMethodInHierarchy(interfaces[i], methodName, type, len, types);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * Turns a packed key into a Method and caches it in chars, so later calls for the slot return
    * at the last line. The decoded text holds fields each ended by char code 8: the owner class
    * key in base 36, the method name, then one class key per parameter and finally the return
    * type. For example owner, name, P1, P2, R, each followed by that separator, yields parameters
    * P1 and P2 and return type R.
    */
   private static Method resolveMethod(long l) {
      int index = decodeIndex(l);
      Object obj = chars[index];
      if (obj instanceof String) {
         String tmp = objs[index];
         int at = tmp.indexOf(8);
         Class clazz = resolveClass(Long.parseLong(tmp.substring(0, at), 36));
         at++;
         int nameEnd = tmp.indexOf(8, at);
         String methodName = tmp.substring(at, nameEnd);

         // counts the class ids after the name: the parameter types followed by the return type
         int len = -1;
         int pos = nameEnd;
         do {
            len++;
            pos++;
         } while((pos = tmp.indexOf(8, pos)) > -1);

         // The last counted class is the return type, so a single class after the name means zero
         // parameters; the loop below leaves type holding that last class.
         int paramCount = len - 1;
         Class[] types = new Class[paramCount];
         Class type = null;
         int incept = nameEnd + 1;

         // indexOf must find a terminator for each of the len fields, so the last class key also
         // needs its trailing separator.
         for(int k = 0; k < len; ++k) {
            int next = tmp.indexOf(8, incept);
            type = resolveClass(Long.parseLong(tmp.substring(incept, next), 36));
            if (k < paramCount) {
               types[k] = type;
            }

            incept = next + 1;
         }

         Class cursor = clazz;

         // First pass: methods declared on clazz and on each superclass, up to java.lang.Object. A
         // hit replaces the String in chars with the Method.
         while(true) {
            Method method = findDeclaredMethod(cursor, methodName, type, paramCount, types);
            if (method != null) {
               chars[index] = method;
               return method;
            }

            if (cursor.getName().equals("java.lang.Object")) {
               break;
            }

            cursor = cursor.getSuperclass();
            // getSuperclass returns null for an interface or primitive, which never reaches
            // Object; the fixed key is resolved, its result is not used, and this pass ends.
            if (cursor == null) {
               resolveClass(240509375540589L);
               break;
            }
         }

         // Second pass: the interfaces of clazz and of every superclass, each searched depth
         // first; a null superclass is replaced by the class the fixed key resolves to, and the
         // walk goes on from there.
         cursor = clazz;

         while(true) {
            Class[] interfaces = cursor.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethodInHierarchy(interfaces[i], methodName, type, paramCount, types);
                  if (method != null) {
                     chars[index] = method;
                     return method;
                  }
               }
            }

            if (cursor.getName().equals("java.lang.Object")) {
               break;
            }

            cursor = cursor.getSuperclass();
            if (cursor == null) {
               cursor = resolveClass(240509375540589L);
            }
         }

         // No match in either pass: the message lists the owner, return type, name and parameter
         // classes in order, and the exception is thrown without a cause.
         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(methodName).append('(');

         for(int k = 0; k < paramCount; ++k) {
            sb.append(types[k].getName());
            if (k + 1 < paramCount) {
               sb.append(", ");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         return (Method)obj;
      }
   }

   /**
    * Tries the fields declared on clazz, then recurses depth first through its interfaces;
    * superclasses are left to the caller.
    */
   private static Field findFieldInHierarchy(Class clazz, String fieldName, Class type) {
      Field field = findDeclaredField(clazz, fieldName, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field f = findFieldInHierarchy(interfaces[i], fieldName, type);
               if (f != null) {
                  return f;
               }
            }
         }

         return null;
      }
   }

   /**
    * Matches name and exact field type by identity among the fields declared on clazz only;
    * returns null if none matches.
    */
   private static Field findDeclaredField(Class clazz, String fieldName, Class type) {
      Field[] fields = clazz.getDeclaredFields();
      int count = fields.length;

      for(int i = 0; i < count; ++i) {
         Field field = fields[i];
         if (field.getName().equals(fieldName) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   /**
    * The decoded text has three parts: the owner key ended by char 8, the field name ended by char
    * 8, and the type key running to the end with no terminator. At each level of the superclass
    * chain, declared fields are checked first and then that class's interfaces depth first, so a
    * field on a nearer interface wins over one on a superclass. A hit is cached in chars.
    */
   private static Field resolveField(long l) {
      int index = decodeIndex(l);
      Object obj = chars[index];
      if (obj instanceof String) {
         String tmp = objs[index];
         int at = tmp.indexOf(8);
         Class clazz = resolveClass(Long.parseLong(tmp.substring(0, at), 36));
         int nameStart = at + 1;
         at = tmp.indexOf(8, nameStart);
         String fieldName = tmp.substring(nameStart, at);
         Class type = resolveClass(Long.parseLong(tmp.substring(at + 1), 36));
         Class c = clazz;

         while(true) {
            Field field = findDeclaredField(c, fieldName, type);
            if (field != null) {
               chars[index] = field;
               return field;
            }

            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field f = findFieldInHierarchy(interfaces[i], fieldName, type);
                  if (f != null) {
                     chars[index] = f;
                     return f;
                  }
               }
            }

            if (c.getName().equals("java.lang.Object")) {
               break;
            }

            c = c.getSuperclass();
            // A null superclass, as for an interface owner, continues from the class the fixed key
            // resolves to.
            if (c == null) {
               c = resolveClass(240509375540589L);
            }
         }

         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
         throw new RuntimeException(sb.toString());
      } else {
         return (Field)obj;
      }
   }

   /**
    * Runs on the first call through a site built by bootstrap. The last collected argument must be
    * a boxed Long key; it picks the member. The site is relinked to the resolved handle, so later
    * calls skip this method, and this first call is completed by spreading the array back into
    * separate arguments. Any throwable is rethrown unchanged.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objects) {
      try {
         MethodHandle mh = resolveHandle(lookup, mutableCallSite, string, methodType, ((Long)objects[objects.length - 1]).longValue());
         mutableCallSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
         return mh.asSpreader(Object[].class, objects.length).invoke(objects);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // The first character of the site name selects the kind of access: field getter or setter, static or not, or a virtual, static or special call.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String kind, MethodType methodType, long data) {
      // Char codes 'd', 220, 248 and 70 select field access as getter, setter, static getter and
      // static setter; any other code resolves a method, where 'j' gives findVirtual, 164
      // findStatic and anything else findSpecial with the declaring class as caller.
      char op = kind.charAt(0);
      Field field = null;
      Method method = null;
      MethodHandle mh = null;

      try {
         if (op != 'd' && op != 220 && op != 248 && op != 70) {
            method = resolveMethod(data);
            Class clazz = method.getDeclaringClass();
            String name = method.getName();
            // The handle type comes from the reflected member, so the lookup checks the declared
            // signature, not the call site's type.
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 'j') {
               mh = lookup.findVirtual(clazz, name, type);
            } else if (op == 164) {
               mh = lookup.findStatic(clazz, name, type);
            } else {
               mh = lookup.findSpecial(clazz, name, type, clazz);
            }
         } else {
            field = resolveField(data);
            Class owner = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (op == 'd') {
               mh = lookup.findGetter(owner, fieldName, fieldType);
            } else if (op == 220) {
               mh = lookup.findSetter(owner, fieldName, fieldType);
            } else if (op == 248) {
               mh = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               mh = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         }

         // Adds an ignored long parameter at the position of the call site's last parameter, so
         // the handle accepts the trailing key; a member taking (int) ends up as a handle taking
         // (int, long).
         return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception e) {
         // Names the exception class, the member if one was resolved, and the exception text; the
         // original exception is not attached as a cause.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * On first use, loads the class named by the decoded text with Class.forName and stores the
    * Class in chars; later calls return the cached Class. Slot 1 is prefilled with the primitive
    * int class, which forName cannot load, so it is returned directly. A load failure becomes a
    * RuntimeException that carries only the message text.
    */
   private static Class resolveClass(long l) {
      Object ofs = null;
      int index = decodeIndex(l);
      Object obj = chars[index];

      try {
         if (obj instanceof String) {
            Class clazz = Class.forName(objs[index]);
            chars[index] = clazz;
            return clazz;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)obj;
   }

   // Lazily decodes the table entry selected by the high bits of the key and caches the plain text.
   private static int decodeIndex(long l) {
      // The top 18 bits select the slot, which must be below 5, the length of both tables.
      int index = (int)(l >>> 46);
      if (objs[index] != null) {
         return index;
      } else {
         // A slot whose chars entry is already a resolved object needs no text, so it is returned
         // without decoding.
         Object obj = chars[index];
         if (!(obj instanceof String)) {
            return index;
         } else {
            int shift = 0;
            // Bits 42 to 47 select one of 64 shift amounts; this six-bit selector shares its top
            // two bits with the slot index.
            switch ((int)(l >>> 42 & 63L)) {
               case 0:
                  shift = 46;
                  break;
               case 1:
                  shift = 18;
                  break;
               case 2:
                  shift = 51;
                  break;
               case 3:
                  shift = 30;
                  break;
               case 4:
                  shift = 55;
                  break;
               case 5:
                  shift = 10;
                  break;
               case 6:
                  shift = 60;
                  break;
               case 7:
                  shift = 2;
                  break;
               case 8:
                  shift = 59;
                  break;
               case 9:
                  shift = 33;
                  break;
               case 10:
                  shift = 49;
                  break;
               case 11:
                  shift = 16;
                  break;
               case 12:
                  shift = 5;
                  break;
               case 13:
                  shift = 17;
                  break;
               case 14:
                  shift = 29;
                  break;
               case 15:
                  shift = 1;
                  break;
               case 16:
                  shift = 21;
                  break;
               case 17:
                  shift = 39;
                  break;
               case 18:
                  shift = 38;
                  break;
               case 19:
                  shift = 25;
                  break;
               case 20:
                  shift = 48;
                  break;
               case 21:
                  shift = 36;
                  break;
               case 22:
                  shift = 26;
                  break;
               case 23:
                  shift = 8;
                  break;
               case 24:
                  shift = 12;
                  break;
               case 25:
                  shift = 22;
                  break;
               case 26:
                  shift = 31;
                  break;
               case 27:
                  shift = 20;
                  break;
               case 28:
                  shift = 4;
                  break;
               case 29:
                  shift = 34;
                  break;
               case 30:
                  shift = 61;
                  break;
               case 31:
                  shift = 53;
                  break;
               case 32:
                  shift = 52;
                  break;
               case 33:
                  shift = 62;
                  break;
               case 34:
                  shift = 32;
                  break;
               case 35:
                  shift = 27;
                  break;
               case 36:
                  shift = 11;
                  break;
               case 37:
                  shift = 43;
                  break;
               case 38:
                  shift = 42;
                  break;
               case 39:
                  shift = 47;
                  break;
               case 40:
                  shift = 63;
                  break;
               case 41:
                  shift = 37;
                  break;
               case 42:
                  shift = 19;
                  break;
               case 43:
                  shift = 7;
                  break;
               case 44:
                  shift = 54;
                  break;
               case 45:
                  shift = 9;
                  break;
               case 46:
                  shift = 15;
                  break;
               case 47:
                  shift = 0;
                  break;
               case 48:
                  shift = 50;
                  break;
               case 49:
                  shift = 3;
                  break;
               case 50:
                  shift = 35;
                  break;
               case 51:
                  shift = 41;
                  break;
               case 52:
                  shift = 58;
                  break;
               case 53:
                  shift = 13;
                  break;
               case 54:
                  shift = 45;
                  break;
               case 55:
                  shift = 57;
                  break;
               case 56:
                  shift = 28;
                  break;
               case 57:
                  shift = 23;
                  break;
               case 58:
                  shift = 24;
                  break;
               case 59:
                  shift = 40;
                  break;
               case 60:
                  shift = 14;
                  break;
               case 61:
                  shift = 6;
                  break;
               case 62:
                  shift = 44;
                  break;
               default:
                  shift = 56;
            }

            int[] keys = new int[6];

            int i;
            for(i = 0; i < 6; ++i) {
               // The low 42 bits split into six 7-bit groups, highest first, and each has the
               // shift subtracted modulo 128, giving a key from 0 to 127: a group of 10 with shift
               // 46 gives 10 - 46 = -36, plus 128 = 92.
               int value = (int)(l >>> 7 * (5 - i) & 127L) - shift;
               if (value < 0) {
                  value += 128;
               }

               keys[i] = value;
            }

            char[] data = ((String)obj).toCharArray();

            // Characters are XORed with the six keys in turn; a zero key stops the loop, leaving
            // that character and all later ones as stored.
            for(i = 0; i < data.length; ++i) {
               int key = keys[i % keys.length];
               if (key == 0) {
                  break;
               }

               data[i] = (char)(data[i] ^ key);
            }

            // Caching the text makes the next call for this slot return at the first test.
            objs[index] = new String(data);
            return index;
         }
      }
   }

   /**
    * Seeds the tables at class initialisation: slot 1 holds the primitive int class with its text
    * already set, so decodeIndex and resolveClass return early for it, while slots 0, 2, 3 and 4
    * hold String values that mark them as unresolved.
    */
   private static void restoreCamera2() {
      Object[] entries = chars;
      entries[0] = "";
      entries[1] = Integer.TYPE;
      objs[1] = "java/lang/Integer";
      entries[2] = "";
      entries[3] = "";
      entries[4] = "";
   }

   /**
    * Links its own call site once, in cell 0, through the bootstrap handle with the (int, long)
    * String type, then invokes the site's current target with the index and key. invokeExact needs
    * exactly that type, which the int and long parameters and the String cast provide. A linkage
    * failure is stored in the cell, so every later call throws the same error instead of linking
    * again.
    */
   private static String stringSite0(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkage) {
            linked = CallSiteCache.keep(0, (Object)null, linkage);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with the (Lookup, String, MethodType) CallSite
    * type and caches the handle in cell 1; a reflective failure is turned into a matching
    * LinkageError by failure and cached as well.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ArrowRotateModule.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The same parameter and return types as bootstrap.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The type every string site is linked and invoked with.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same steps as stringSite0, using cell 2.
    */
   private static String stringSite1(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkage) {
            linked = CallSiteCache.keep(2, (Object)null, linkage);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with the invoker type and caches it in cell 3;
    * bootstrap uses it as the first target of each call site it builds.
    */
   private static MethodHandle invokerHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, MethodHandles.lookup().findStatic(ArrowRotateModule.class, "", invokerType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(3, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the parameter list and Object result of bootstrapInvoke.
    */
   private static MethodType invokerType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same steps as stringSite0, using cell 4.
    */
   private static String stringSite2(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkage) {
            linked = CallSiteCache.keep(4, (Object)null, linkage);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 5.
    */
   private static String stringSite3(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkage) {
            linked = CallSiteCache.keep(5, (Object)null, linkage);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 6.
    */
   private static String stringSite4(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkage) {
            linked = CallSiteCache.keep(6, (Object)null, linkage);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same steps as stringSite0, using cell 7.
    */
   private static String stringSite5(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError linkage) {
            linked = CallSiteCache.keep(7, (Object)null, linkage);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   // Holds each linked call site or handle once, or the linkage error that linking it raised.
   private static final class CallSiteCache {
      /**
       * Cells 0 and 2 to 7 hold the six string sites, cell 1 the bootstrap handle and cell 3 the
       * invoker handle; an empty cell means not linked yet.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores the entry only while the cell is empty, and the stored entry is read
       * back, so when two threads link at once both use whichever entry was stored first.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored linkage error every time one is present, otherwise returns the linked
       * value.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Accepts the bootstrap result only if it is a CallSite whose target type equals
       * arguments[2], the requested MethodType. Errors pass through unchanged; any other throwable
       * is wrapped in a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
       * result through an identity handle for the class in arguments[2]; a value of the wrong type
       * fails with a ClassCastException, wrapped in a BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is; otherwise the error type follows the exception:
       * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError
       * for anything else.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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
         // The cause is the original cause when there is one, else the reflective exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Throws the given throwable unchanged, relying on the erased unchecked cast as rethrow
       * does.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
