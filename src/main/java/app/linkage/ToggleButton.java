/*
 * Draws a toggle widget tied to a module (a DragNode) found by label or by class. The widget keeps
 * its active flag and its Spring animation in line with that module's enabled state: reload and
 * onReset snap the spring, while update calls syncState each tick to play it. The class also holds
 * a static resolution layer. A long key gives an index into two parallel five-slot tables, and
 * that index leads to a decoded string, then to a class, field or method found by reflection, then
 * to a method handle set on a MutableCallSite. Linkage caches the bootstrap handles and the single
 * string call site, and render uses that call site for one drawn string.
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

public class ToggleButton extends ClickableWidget {
   private String label;
   private boolean active;
   private Spring spring = new Spring(0.15D, (double)0.0F, (double)3.0F);
   /**
    * The module whose isEnabled drives the toggle; it stays null while no lookup has found one,
    * and update retries the lookup by label.
    */
   private DragNode status;
   private double scale;
   /**
    * Added only to the subtitle's vertical position in render.
    */
   private int offsetY;
   /**
    * Set by onHover and cleared in update once the mouse has left, so it tracks hover without
    * needing a matching exit event.
    */
   private boolean hovered;
   private float textSize;
   /**
    * Colour of the small text drawn at the right edge, which moves with the spring.
    */
   private Color accentColor;
   private String subtitle;

   public boolean isActive() {
      return this.active;
   }

   /**
    * Looks the module up by label, adds the click listener, then reloads so the spring starts at
    * the module's current state with no animation.
    */
   public ToggleButton(String label, String subtitle, double scale) {
      this.textSize = 4.0F;
      this.accentColor = Palette.accent;
      this.offsetY = 0;
      this.label = label;
      this.subtitle = subtitle;
      this.scale = scale;
      this.status = AppContext2.getModuleByName(label);
      this.addListener(new ToggleClickListener(this, label));
      this.reload();
   }

   /** Decoded strings, by index. */
   private static final String[] stringTable;

   /** Encoded strings, replaced by the classes, fields and methods they resolve to. */
   private static final Object[] resolvedCache = new Object[5];

   // Decodes the string at the index held in the key's top bits and returns that index.
   private static int decodeIndex(long l) {
      // The key's top 18 bits are the table index. A slot already decoded, or already resolved to
      // a class, field or method, returns at once, so each string is decoded at most once.
      int idx = (int)(l >>> 46);
      if(stringTable[idx] != null) {
         return idx;
      }

      // Entries that are no longer strings have already been resolved.
      Object obj = resolvedCache[idx];
      if(!(obj instanceof String)) {
         return idx;
      }

      // Bits 42 to 47 pick one of 64 offsets from this table. The offset is subtracted from each
      // key below.
      int b = 0;
      switch((int)((l >>> 42) & 0x3fL)) {
      case  0: b = 45; break;
      case  1: b = 29; break;
      case  2: b = 26; break;
      case  3: b = 24; break;
      case  4: b = 46; break;
      case  5: b = 53; break;
      case  6: b = 39; break;
      case  7: b = 0; break;
      case  8: b = 2; break;
      case  9: b = 48; break;
      case 10: b = 42; break;
      case 11: b = 38; break;
      case 12: b = 43; break;
      case 13: b = 60; break;
      case 14: b = 44; break;
      case 15: b = 3; break;
      case 16: b = 49; break;
      case 17: b = 16; break;
      case 18: b = 17; break;
      case 19: b = 4; break;
      case 20: b = 57; break;
      case 21: b = 34; break;
      case 22: b = 35; break;
      case 23: b = 10; break;
      case 24: b = 40; break;
      case 25: b = 47; break;
      case 26: b = 54; break;
      case 27: b = 37; break;
      case 28: b = 32; break;
      case 29: b = 5; break;
      case 30: b = 51; break;
      case 31: b = 56; break;
      case 32: b = 13; break;
      case 33: b = 50; break;
      case 34: b = 28; break;
      case 35: b = 33; break;
      case 36: b = 15; break;
      case 37: b = 9; break;
      case 38: b = 6; break;
      case 39: b = 58; break;
      case 40: b = 18; break;
      case 41: b = 62; break;
      case 42: b = 8; break;
      case 43: b = 31; break;
      case 44: b = 25; break;
      case 45: b = 61; break;
      case 46: b = 55; break;
      case 47: b = 30; break;
      case 48: b = 23; break;
      case 49: b = 19; break;
      case 50: b = 22; break;
      case 51: b = 59; break;
      case 52: b = 11; break;
      case 53: b = 20; break;
      case 54: b = 21; break;
      case 55: b = 14; break;
      case 56: b = 41; break;
      case 57: b = 1; break;
      case 58: b = 27; break;
      case 59: b = 63; break;
      case 60: b = 52; break;
      case 61: b = 7; break;
      case 62: b = 36; break;
      default: b = 12; break;
      }

      // Bits 0 to 41 give six 7-bit fields, read from the highest field down to the lowest.
      int[] keys = new int[6];
      for(int n=0; n<6; n++) {
         int k = (int)((l >>> (7 * (5 - n))) & 0x7fL);
         k -= b;
         // The subtraction wraps within 0 to 127. For example, a field of 5 minus an offset of 9
         // gives -4, which becomes 124.
         if(k < 0) {
            k += 128;
         }
         keys[n] = k;
      }

      char[] chrs = ((String)obj).toCharArray();
      // The six keys are used in turn, so character i is XORed with keys[i % 6]. Characters after
      // a zero key are left as they are.
      for(int i=0; i<chrs.length; i++) {
         int ki = i % keys.length;
         int k = keys[ki];
         if(k == 0) {
            // A zero key stops decoding.
            break;
         } else {
            chrs[i] ^= k;
         }
      }
      stringTable[idx] = new String(chrs);
      return idx;
   }

   /**
    * Maps the resolved member to a lookup handle. The first character of action picks one of four
    * field accessor kinds; any other character means a method, which becomes a virtual, static or
    * special handle. Any failure becomes a RuntimeException that names the exception class and the
    * field or method, if one was resolved.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String action, MethodType methodType, long encodedTarget) {
      char actionCode = action.charAt(0);
      Method method = null;
      Field field = null;
      MethodHandle methodHandle;
      try {
         boolean bGetter = actionCode == 0xd9/* 'Ù' */;
         boolean bSetter = actionCode == 0xa4/* '¤' */;
         boolean bSGetter = actionCode == '\u00e7'/* 'ç' */;
         boolean bSSetter = actionCode == 'T';

         if(bGetter || bSetter || bSGetter || bSSetter) {
            // Field actions and method actions resolve through separate tables of parsed
            // signatures, so a key must point at a slot of the matching kind.
            field = resolveField(encodedTarget);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();

            if(bGetter) {
               methodHandle = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if(bSetter) {
               methodHandle = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if(bSGetter) {
               methodHandle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
               methodHandle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(encodedTarget);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            // The lookup type is rebuilt from the reflected method's exact return and parameter
            // types, not from the call site's type.
            MethodType actionType = MethodType.methodType(
                method.getReturnType(), method.getParameterTypes());

            boolean bVirtual = actionCode == 0xcc/* 'Ì' */;
            boolean bStatic = actionCode == 0x74/* 't' */;

            if(bVirtual) {
               methodHandle = lookup.findVirtual(declaringClass, methodName, actionType);
            } else if(bStatic) {
               methodHandle = lookup.findStatic(declaringClass, methodName, actionType);
            } else {
               methodHandle = lookup.findSpecial(declaringClass, methodName, actionType, declaringClass);
            }
         }

         // Drop the trailing long key, which the target does not take.
         methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);

         return methodHandle;
      } catch(Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ")
           .append(field != null ? field.toString() :
                   method != null ? method.toString() : " null ")
           .append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Makes a call site whose first target gathers every call argument into an Object[] and
    * forwards it to bootstrapHandle's target, with lookup, the site itself, action and the
    * requested type put in front. That target can then replace the site's target, so later calls
    * skip this step.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String action, MethodType methodType) {
      MutableCallSite callSite = new MutableCallSite(methodType);

      try {
         MethodHandle coreBootstrapMH = MethodHandles.insertArguments(bootstrapHandle()
               .asCollector(Object[].class, methodType.parameterCount()),
               0, lookup, callSite, action, methodType);
         // explicitCastArguments changes the generic collector's Object-typed signature back to
         // the exact type the call expects, boxing or casting where needed.
         MethodHandle targetMH = MethodHandles.explicitCastArguments(
             coreBootstrapMH, methodType);
         callSite.setTarget(targetMH);
         return callSite;
      } catch(Exception throwable) {
         StringBuilder sb = new StringBuilder();
         sb.append("").append(" : ").append(action).append(" : ")
           .append(methodType.toString());
         throw new RuntimeException(sb.toString(), throwable);
      }
   }

   /**
    * Returns the first declared method whose name, return type and parameter types are identical
    * Class objects. Subtypes do not match, and inherited methods are not seen here.
    */
   private static Method findMethod(Class c, String methodName, Class returnType, int argTypesLength, Class[] argTypes) {
      Method[] methods = c.getDeclaredMethods();
      for(Method m : methods) {
         if(!m.getName().equals(methodName)) continue;
         if(m.getReturnType() != returnType) continue;
         Class[] paramTypes = m.getParameterTypes();
         if(paramTypes.length != argTypesLength) continue;
         boolean bArgsMatch = true;
         for(int i=0; i<argTypesLength; i++) {
            if(paramTypes[i] != argTypes[i]) {
               bArgsMatch = false;
               break;
            }
         }
         if(bArgsMatch) {
            return m;
         }
      }
      return null;
   }

   @Override
   public double getPreferredWidth() {
      return 110.0;
   }

   @Override
   public double getPreferredHeight() {
      return 20.0;
   }

   /**
    * Uses a default scale of 0.9.
    */
   public ToggleButton(String label, String subtitle) {
      this(label, subtitle, 0.9);
   }

   /**
    * The chained constructor first binds by label. This one then replaces that binding with the
    * module found by class and reloads again, so the spring reflects the module found by class.
    */
   public ToggleButton(String label, String subtitle, Class<? extends DragNode> status) {
      this(label, subtitle);
      this.status = AppContext2.getModule(status);
      this.reload();
   }

   /**
    * Parses the decoded signature, finds the method, and caches the Method in the slot so the next
    * call returns at the first check.
    */
   private static Method resolveMethod(long l) {
      int idx = decodeIndex(l);
      Object obj = resolvedCache[idx];
      if(!(obj instanceof String)) {
         return (Method)obj;
      }

      String s = stringTable[idx];

      Method m = null;

      // The layout is class key, method name, then one type key per type, each separated or ended
      // by a backspace character. Class and type keys are in base 36.
      int p1 = s.indexOf('\b');
      String className = s.substring(0, p1);
      Class c = resolveClass(Long.parseLong(className, 36));

      int p2 = s.indexOf('\b', ++p1);
      String methodName = s.substring(p1, p2);

      // Counts the separators after the name. For "C\bm\bA\bB\bR\b" that is 3, so A and B are the
      // parameters and R is the return type.
      int numParams = -1;
      int p = p2;
      do {
         numParams++;
         p++;
      } while((p = s.indexOf('\b', p)) > -1);

      Class ret = null;
      // The last type is the return type; the others are the parameter types.
      int numArgs = numParams - 1;
      Class[] argTypes = new Class[numArgs];

      p = p2 + 1;
      for(int i=0; i<numParams; i++) {
         p2 = s.indexOf('\b', p);
         String type = s.substring(p, p2);
         ret = resolveClass(Long.parseLong(type, 36));
         if(i < numArgs) {
            argTypes[i] = ret;
         }
         p = p2 + 1;
      }

      // First pass: declared methods up the superclass chain, stopping at java.lang.Object. A null
      // superclass resolves a fixed key and ends the pass.
      Class superclass = c;
      do {
         if((m = findMethod(superclass, methodName, ret, numArgs, argTypes)) != null) {
            break;
         }
         if(superclass.getName().equals("java.lang.Object")) {
            break;
         }
         superclass = superclass.getSuperclass();
         if(superclass == null) {
            resolveClass(248906733562603L);
            break;
         }
      } while(true);

      if(m != null) {
         resolvedCache[idx] = m;
         return m;
      }

      // Second pass: the interfaces of each class in the chain, searched depth-first. A null
      // superclass continues from the class resolved from the fixed key.
      superclass = c;
      do {
         Class[] interfaces = superclass.getInterfaces();
         if(interfaces != null) {
            for(int i=0; i<interfaces.length; i++) {
               if((m = findMethodInInterfaces(interfaces[i], methodName, ret, numArgs, argTypes)) != null) {
                  resolvedCache[idx] = m;
                  return m;
               }
            }
         }
         if(superclass.getName().equals("java.lang.Object")) {
            break;
         }
         superclass = superclass.getSuperclass();
         if(superclass == null) {
            superclass = resolveClass(248906733562603L);
         }
      } while(true);

      // Reached only when both passes fail. The message gives the owner, the return type, the name
      // and the parameter types.
      StringBuffer buf = new StringBuffer();
      buf.append("NoSuchMethodException").append(" in ").append(c.getName())
         .append(' ').append(ret.getName()).append(' ').append(methodName).append('(');
      for(int i=0; i<numArgs; i++) {
         buf.append(argTypes[i].getName());
         if(i+1 < numArgs) {
            buf.append(", ");
         }
      }
      buf.append(')');
      throw new RuntimeException(buf.toString());
   }

   @Override
   public void onHover() {
      this.hovered = true;
   }

   /**
    * Matches a declared field by name and by identical type only.
    */
   private static Field findField(Class c, String fieldName, Class fieldType) {
      Field[] fields = c.getDeclaredFields();
      for(Field f : fields) {
         if(!f.getName().equals(fieldName)) continue;
         if(f.getType() != fieldType) continue;
         return f;
      }
      return null;
   }

   /**
    * Returns this so the call can be chained after the constructor.
    */
   public ToggleButton setOffsetY(int offsetY) {
      this.offsetY = offsetY;
      return this;
   }

   public Spring getSpring() {
      return spring;
   }

   /**
    * The first call through a site ends here. It resolves the handle from the trailing long key,
    * points the site at it so later calls go straight to the target, then runs this one call by
    * spreading args. Any Throwable is rethrown unchanged, without being wrapped.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite,
         String action, MethodType methodType, Object[] args) {
      try {
         MethodHandle mh = resolveHandle(lookup, callSite, action, methodType, ((Long)args[args.length-1]).longValue());
         callSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
         return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * With a module present, the spring snaps forward when the module is enabled, and snaps back
    * only if it is forward; a disabled module with the spring already back changes nothing. With
    * no module, it only retries the lookup and leaves the spring and active as they are.
    */
   public void reload() {
      try {
         if(this.status != null) {
            if(this.status.isEnabled()) {
               this.spring.snapForward();
               this.active = true;
            } else if(this.spring.isForward()) {
               this.spring.snapBackward();
               this.active = false;
            }
            return;
         }
      } catch (RenderException throwable) {
         throw unwrap(throwable);
      }
      this.status = AppContext2.getModuleByName(this.label);
   }

   /**
    * Called every tick. It clears stale hover, retries a missing module lookup, then animates to
    * match the module.
    */
   @Override
   public void update() {
      try {
         if(this.hovered && !this.isMouseOver()) {
            this.hovered = false;
         }
         if(this.status == null) {
            this.status = AppContext2.getModuleByName(this.label);
         }
         if(this.status != null) {
            this.syncState(this.status);
         }
      } catch (RenderException throwable) {
         throw unwrap(throwable);
      }
   }

   /**
    * Unlike reload, this plays the animation. The isForward checks start a transition only when
    * the state changes, so the animation is not restarted each tick.
    */
   private void syncState(DragNode status) {
      try {
         if(status == null) {
            return;
         }
         if(status.isEnabled()) {
            if(this.spring.isForward()) {
               return;
            }
            this.spring.playForward();
            this.active = true;
            return;
         }
         if(this.spring.isForward()) {
            this.spring.playBackward();
            this.active = false;
         }
      } catch (RenderException throwable) {
         throw unwrap(throwable);
      }
   }

   public String getLabel() {
      return this.label;
   }

   /**
    * Package-level access to the private state for other code of the app; setActiveOf returns the
    * value it stored.
    */
   static boolean isActiveOf(ToggleButton watermarkButton) {
      return watermarkButton.active;
   }

   static boolean setActiveOf(ToggleButton button, boolean active) {
      button.active = active;
      return active;
   }

   static Spring springOf(ToggleButton button) {
      return button.spring;
   }

   /**
    * Same parsing as resolveMethod, but the layout has just the class key, the field name and one
    * type key.
    */
   private static Field resolveField(long l) {
      int idx = decodeIndex(l);
      Object obj = resolvedCache[idx];
      if(!(obj instanceof String)) {
         return (Field)obj;
      }

      String s = stringTable[idx];

      Field f = null;

      int p1 = s.indexOf('\b');
      String className = s.substring(0, p1);
      Class c = resolveClass(Long.parseLong(className, 36));

      int p2 = s.indexOf('\b', ++p1);
      String fieldName = s.substring(p1, p2);

      p1 = p2 + 1;
      String type = s.substring(p1);
      Class fieldType = resolveClass(Long.parseLong(type, 36));

      Class superclass = c;
      do {
         if((f = findField(superclass, fieldName, fieldType)) != null) {
            break;
         }

         // At each class level, superinterfaces are searched depth-first right after the class's
         // own declared fields.
         Class[] interfaces = superclass.getInterfaces();
         if(interfaces != null) {
            for(int i=0; i<interfaces.length; i++) {
               if((f = findFieldInInterfaces(interfaces[i], fieldName, fieldType)) != null) {
                  resolvedCache[idx] = f;
                  return f;
               }
            }
         }

         // Ending at Object with no match throws a RuntimeException that names the owner, type and
         // field.
         if(superclass.getName().equals("java.lang.Object")) {
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException").append(" in ").append(c.getName())
               .append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buf.toString());
         }
         superclass = superclass.getSuperclass();
         // For a class with no superclass, the walk continues from the class resolved from the
         // fixed key.
         if(superclass == null) {
            superclass = resolveClass(248906733562603L);
         }
      } while(true);

      resolvedCache[idx] = f;
      return f;
   }

   static {
      // stringTable must be allocated before initTables writes into it. resolvedCache is already
      // set because its initializer comes earlier in the class.
      stringTable = new String[5];
      initTables();
   }

   private static void initTables() {
      Object[] cache = resolvedCache;
      cache[0] = "";
      // Slot 1 is filled in advance: resolveClass returns int.class for it without calling
      // Class.forName, and decodeIndex returns early because its string is already present.
      cache[1] = int.class;
      stringTable[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * The unchecked cast to T is erased, so any Throwable, checked ones too, leaves without being
    * wrapped or declared. The declared return type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Returns its argument as is, so the catch blocks rethrow the same RenderException.
    */
   private static RenderException unwrap(RenderException throwable) {
      return throwable;
   }

   /**
    * Fills the background, draws the sliding string at the right edge, then the label alone or the
    * label with its subtitle. getY() is used for horizontal positions and getX() for vertical
    * ones, matching drawFilledRect's argument order.
    */
   @Override
   public void render() {
      float iconOffset = 6.72F;
      TextRenderer font = getFontSize(this.scale);
      double labelSize = font.getStringWidth(this.label);
      // Centres the label vertically: the midpoint of the height minus half the font's reported
      // label size.
      double textY = this.getX() + this.getHeight() / 2.0D - labelSize / 2.0D;
      double iconY = this.getX() + this.getHeight() / 2.0D - this.textSize / 2.0F;
      Color background = Palette.background;
      Color textColor = Palette.text;
      if (this.hovered) {
         background = Palette.backgroundHighlight;
         textColor = Palette.textHover;
      }

      // Active overrides the hover colour with the theme colour. When the widget is also hovered,
      // that colour is adjusted by 30.
      if (this.active) {
         background = Palette.backgroundHighlight;
         textColor = Palette.getThemeColor();
         if (this.hovered) {
            textColor = ColorUtil.adjust(textColor, 30.0D);
         }
      }

      RenderUtils.drawFilledRect(this.getY(), this.getX(), this.getWidth(), this.getHeight(), background);
      // x is the right edge minus 10 plus the spring's current value, so the string moves as the
      // spring animates.
      Notifications.drawTextCentered(this.accentColor,
            (float)this.getY() + (float)this.getWidth() - 5.0F - 5.0F + this.spring.getValue().floatValue(),
            (float)iconY, readSiteString(4464, 333657625445229L), this.textSize, this.textSize, false);
      if (this.subtitle != null) {
         // With a subtitle, the label moves right by 8 + 6.72 + 5. With getY() at 100, it starts
         // at 119.72 instead of 108.
         font.drawStringPacked(this.label, this.getY() + 8.0D + iconOffset + 5.0D, (int)textY, textColor);
         // The subtitle's measured size, divided by 3.1, gives the size it is drawn at.
         int drawWidth = (int)(Notifications.getHeight(this.subtitle) / 3.0999999046325684);
         int drawHeight = (int)(Notifications.getWidth(this.subtitle) / 3.0999999046325684);
         // Places the subtitle so its middle lines up with the middle of the label, then shifts it
         // by offsetY.
         int subtitleY = (int)(textY + font.getStringWidth(this.label) / 2.0D - drawHeight / 2.0F) + this.offsetY;
         Notifications.drawTextCentered(textColor, (int)this.getY() + 8, subtitleY, this.subtitle, drawWidth, drawHeight, false);
      } else {
         font.drawStringPacked(this.label, this.getY() + 8.0D, textY, textColor);
      }
   }

   @Override
   public void onRelease() {
   }

   /**
    * Checks the interface's own fields, then its superinterfaces depth-first, and returns the
    * first match.
    */
   private static Field findFieldInInterfaces(Class c, String fieldName, Class fieldType) {
      Field f = findField(c, fieldName, fieldType);
      if(f != null) {
         return f;
      } else {
         Class[] interfaces = c.getInterfaces();
         if(interfaces != null) {
            for(int i=0; i<interfaces.length; i++) {
               if((f = findFieldInInterfaces(interfaces[i], fieldName, fieldType)) != null) {
                  return f;
               }
            }
         }
      }
      return null;
   }

   /**
    * A reset reloads, so the widget snaps to the module state again with no animation.
    */
   @Override
   public void onReset() {
      this.reload();
   }

   /**
    * Loads the class named by the decoded string on first use and stores it in place of the
    * string. Load failures become a RuntimeException with only the original message.
    */
   private static Class resolveClass(long l) {
      Class c = null;
      int idx = decodeIndex(l);
      Object obj = resolvedCache[idx];
      try {
         if(obj instanceof String) {
            c = Class.forName(stringTable[idx]);
            resolvedCache[idx] = c;
            return c;
         }
      } catch(Exception e) {
         throw new RuntimeException(e.toString());
      }
      return (Class)obj;
   }

   /**
    * The method equivalent of findFieldInInterfaces: a depth-first search through superinterfaces
    * that returns the first exact match.
    */
   private static Method findMethodInInterfaces(Class c, String methodName, Class returnType, int argTypesLength, Class[] argTypes) {
      Method m = findMethod(c, methodName, returnType, argTypesLength, argTypes);
      if(m != null) {
         return m;
      } else {
         Class[] interfaces = c.getInterfaces();
         if(interfaces != null) {
            for(int i=0; i<interfaces.length; i++) {
               if((m = findMethodInInterfaces(interfaces[i], methodName, returnType, argTypesLength, argTypes)) != null) {
                  return m;
               }
            }
         }
      }
      return null;
   }

   /**
    * A result or error stored once per cell. Cell 0 holds the main bootstrap handle, cell 1 the
    * string call site and cell 2 that site's bootstrap handle.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

      final Object value;

      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first value stored. If two threads race, both get back the same
       * stored Linkage.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown on every call, so a failed lookup is never retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Runs a bootstrap that must return a CallSite whose target type equals arguments[2], the
       * requested MethodType. Errors pass through unchanged; any other Throwable becomes a
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error failure) {
            throw failure;
         } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
         }
      }

      /**
       * Requires a bootstrap of at least two parameters that takes a Lookup first. Its result goes
       * through an identity handle of the class in arguments[2], so a result of the wrong type
       * fails.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error failure) {
            throw failure;
         } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
         }
      }

      /**
       * Turns a reflective failure into the matching LinkageError. A LinkageError cause is
       * returned directly; otherwise the error is IllegalAccessError, NoSuchMethodError,
       * NoSuchFieldError or IncompatibleClassChangeError, with the cause, or the exception itself,
       * attached.
       */
      static LinkageError failure(ReflectiveOperationException problem) {
         if (problem.getCause() instanceof LinkageError) {
            return (LinkageError) problem.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(problem.getMessage());
         if (problem instanceof IllegalAccessException) {
            error = new IllegalAccessError(problem.getMessage());
         }
         if (problem instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(problem.getMessage());
         }
         if (problem instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(problem.getMessage());
         }
         error.initCause(problem.getCause() == null ? problem : problem.getCause());
         return error;
      }

      /**
       * Same unchecked-throw trick as rethrow, used where invokeExact declares Throwable.
       */
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw (T) failure;
      }
   }

   /**
    * Finds the static method with bootstrapType's shape once. Both a successful handle and a
    * lookup failure are kept in cell 0.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, MethodHandles.lookup().findStatic(ToggleButton.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException failure) {
            linked = Linkage.keep(0, null, Linkage.failure(failure));
         } catch (LinkageError failure) {
            linked = Linkage.keep(0, null, failure);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
   }

   /**
    * Links the string call site once into cell 1. invokeExact needs the (int, long) to String type
    * exactly; site has already checked that the target has this type.
    */
   private static String readSiteString(int salt, long hash) {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError failure) {
            linked = Linkage.keep(1, null, failure);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(salt, hash);
      } catch (Throwable failure) {
         throw Linkage.pass(failure);
      }
   }

   /**
    * Finds the call-site bootstrap once, kept in cell 2 like bootstrapHandle.
    */
   private static MethodHandle siteBootstrapHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ToggleButton.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException failure) {
            linked = Linkage.keep(2, null, Linkage.failure(failure));
         } catch (LinkageError failure) {
            linked = Linkage.keep(2, null, failure);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType siteBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
   }

}
