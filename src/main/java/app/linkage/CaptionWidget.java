/*
 * Draws a movable row with a title, a subtitle and two side labels, and steps a Steppable holder
 * on each update unless it is a TargetTracker. The label colours follow the holder's enabled and
 * unfinished states. The two label texts come from linkStringA and linkStringB, which build a call
 * site through a static bootstrap method on first use and cache it, or the linkage error, in
 * CallLinkage cells. The remaining static helpers turn packed long keys into text once, then into
 * a cached Class, Method or Field. bootstrapCallSite and bootstrapInvoke use these to build
 * field-access or method-call handles and install them on a MutableCallSite the first time it is
 * called.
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

public class CaptionWidget extends MovableEntity {
   /**
    * One slot per table entry. It holds raw text until resolution replaces it with the Class,
    * Method or Field found for it. decodeString picks the slot from the top bits of a key.
    */
   private static final Object[] constants = new Object[5];
   /**
    * Decoded text per slot. A non-null entry marks the slot as already decoded, so decodeString
    * returns at once.
    */
   private static final String[] constantNames = new String[5];
   /**
    * Right-edge label. It is coloured accent only while a Steppable holder is unfinished, and
    * getPanelTop hands it out.
    */
   private TextLabel2 panelSide;
   /**
    * Label placed 20 units in from the right edge. It shows accent while the holder is enabled and
    * a darkened muted colour otherwise.
    */
   private TextLabel2 panelMain;
   private String title;
   private String subtitle;

   static {
      // initTables must fill both tables before any static helper reads them, so it runs in the
      // static initializer.
      initTables();
   }

   @Override
   public void onFrame(Event event) {
   }

   @Override
   public void refresh() {
      this.drawCaption();
   }

   /**
    * Recomputes all positions from the current box on every call, so the text and labels follow
    * the widget when it moves or resizes.
    */
   private void drawCaption() {
      TextRenderer fontRenderer = this.getFont(0.9);
      Color textColor = Palette.text;
      double subtitleW = fontRenderer.getStringWidth(this.subtitle);
      // Both title scales are the title's Notifications size divided by 3.5. For a height of 7,
      // subtitleScale is 2.
      float subtitleScale = (float)Notifications.getHeight(this.title) / 3.5F;
      float titleScale = (float)Notifications.getWidth(this.title) / 3.5F;
      // Despite its name, this is the y coordinate later passed to drawString. It centres the
      // subtitle on the box: with top 10, box height 20 and subtitle width 8 it gives 10 + 10 - 4
      // + 1 = 17.
      double subtitleX = this.getTop() + this.getBoxHeight() / 2.0 - subtitleW / 2.0 + 1.0;
      double titleY = this.getTop() + this.getBoxHeight() / 2.0 - titleScale / 2.0F + 1.0;
      double x = this.getLeft() + 6.0;
      this.panelMain.setScale(3.5);
      this.panelSide.setScale(3.2);
      // The subtitle starts 4 units past x plus subtitleScale, so it sits to the right of the
      // title drawn below.
      fontRenderer.drawString(this.subtitle, x + subtitleScale + 4.0, subtitleX, textColor);
      Notifications.drawText(textColor, (float)x, (float)titleY, this.title, subtitleScale, titleScale, false);
      this.panelMain.setColor(this.getHolder().isEnabled() ? Palette.accent : Palette.muted.darker());
      // With left 100 and box width 120, panelMain's left is 200 and panelSide's left is 208, both
      // 1 unit below the top and spanning the full box height.
      this.panelMain.setLeft(this.getLeft() + this.getBoxWidth() - 20.0);
      this.panelMain.setTop(this.getTop() + 1.0);
      this.panelMain.setBoxHeight(this.getBoxHeight());
      this.panelMain.setBoxWidth(10.0);
      // Any other holder, or a finished one, gets a null colour, which leaves the side label's
      // appearance to TextLabel2.
      this.panelSide.setColor(this.getHolder() instanceof Steppable && !((Steppable)this.getHolder()).isFinished() ? Palette.accent : null);
      this.panelSide.setLeft(this.getLeft() + this.getBoxWidth() - 12.0);
      this.panelSide.setTop(this.getTop() + 1.0);
      this.panelSide.setBoxHeight(this.getBoxHeight());
   }

   @Override
   public void onUpdate() {
      // Advances the holder one step per update while it reports unfinished. TargetTracker holders
      // are never stepped here.
      if (this.getHolder() instanceof Steppable && !((Steppable)this.getHolder()).isFinished()) {
         if (!(this.getHolder() instanceof TargetTracker)) {
            ((Steppable)this.getHolder()).step();
         }
      }
   }

   public TextLabel2 getPanelTop() {
      return this.panelSide;
   }

   @Override
   public void onEnter() {
   }

   @Override
   public void onExit() {
   }

   public CaptionWidget(DragNode base, String title, String subtitle) {
      super(base);
      // Both label texts are resolved through the linked call sites, using ids 969 and 970 with
      // the same key. The first construction triggers linking of each site.
      this.panelSide = new TextLabel2(linkStringA(969, 315439110692949L));
      this.panelMain = new TextLabel2(linkStringB(970, 315439110692949L));
      this.title = title;
      this.subtitle = subtitle;
      // panelMain gets CaptionMainAction. panelSide gets ListenerNotifyAction, which is also given
      // the base node.
      this.panelMain.setAction(new CaptionMainAction(this));
      this.panelSide.setAction(new ListenerNotifyAction(this, base));
      this.attach(new Component2[]{this.panelSide, this.panelMain});
      // Setting the scale here makes it hold before the first refresh, which sets it again on
      // every draw.
      this.panelMain.setScale(3.5);
   }

   private static MethodType bootstrapType() {
      // The (Lookup, String, MethodType) to CallSite shape; CallLinkage.site invokes a bootstrap
      // with exactly these three arguments.
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle. The lookup runs once, and any failure is stored as a
      // LinkageError so every later call rethrows the same error.
      CallLinkage link = CallLinkage.cells.get(1);
      if (link == null) {
         try {
            link = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CaptionWidget.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are converted by failure into the matching LinkageError
            // before caching.
            link = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            link = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)link.get();
   }

   private static MethodType invokeType() {
      // Matches bootstrapInvoke's parameter list: lookup, call site, kind, call type and the
      // collected call arguments.
      return MethodType.methodType(
         Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   private static MethodType stringType() {
      // The (int, long) to String call type of linkStringA and linkStringB. site() rejects a call
      // site whose target has any other type.
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   // Caches each lazily linked handle or call site, or the error raised while linking it.
   private static final class CallLinkage {
      /**
       * Exactly one of value and error is meaningful per entry; get() prefers the error.
       */
      final Object value;
      final LinkageError error;
      /**
       * Four cells: 0 is linkStringA's site, 1 the bootstrap handle, 2 linkStringB's site, and 3
       * the invoke handle.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);

      /**
       * Runs a bootstrap whose first parameter is a Lookup and passes the result through identity
       * of the class in arguments[2]. A result of the wrong class fails the cast and surfaces as
       * BootstrapMethodError. Errors propagate unchanged.
       */
      static Object constant(MethodHandle boot, Object... arguments) {
         Object result;
         try {
            if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            result = MethodHandles.identity((Class<?>)arguments[2]).invoke(boot.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return result;
      }

      /**
       * The unchecked generic cast lets a checked Throwable escape without a throws clause. The
       * RuntimeException return type lets callers write "throw pass(...)".
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Checks that the bootstrap result is a CallSite whose target type equals the requested type
       * in arguments[2]. Both checks throw non-Error exceptions, so they end up wrapped in
       * BootstrapMethodError, a LinkageError the callers cache.
       */
      static Object site(MethodHandle boot, Object... arguments) {
         Object result;
         try {
            Object made = boot.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            result = made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return result;
      }

      /**
       * Rethrows the stored error on every call, so a failed link fails identically each time
       * instead of retrying.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet installs the entry only if the cell is still empty. A thread that loses a
         // race returns the winner's entry, so every caller sees one shared result.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
       * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
       * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }
   }

   private static String linkStringB(int id, long key) {
      // Cell 2 holds this method's own call site, separate from linkStringA's cell 0.
      CallLinkage link = CallLinkage.cells.get(2);
      if (link == null) {
         try {
            link = CallLinkage.keep(
               2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null
            );
         } catch (LinkageError error) {
            link = CallLinkage.keep(2, null, error);
         }
      }

      try {
         // invokeExact needs (int, long) to String to match the target type exactly; site() has
         // already verified that. Anything the target throws is rethrown unchanged by pass.
         return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String linkStringA(int id, long key) {
      // Same as linkStringB, but cached in cell 0.
      CallLinkage link = CallLinkage.cells.get(0);
      if (link == null) {
         try {
            link = CallLinkage.keep(
               0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null
            );
         } catch (LinkageError error) {
            link = CallLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)link.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle invokeHandle() {
      // Cell 3 caches the handle with invokeType, following the same lookup-once, cache-error
      // pattern as bootstrapHandle.
      CallLinkage link = CallLinkage.cells.get(3);
      if (link == null) {
         try {
            link = CallLinkage.keep(3, MethodHandles.lookup().findStatic(CaptionWidget.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            link = CallLinkage.keep(3, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            link = CallLinkage.keep(3, null, error);
         }
      }

      return (MethodHandle)link.get();
   }

   private static HookException wrapException(HookException exception) {
      // Returns its argument unchanged.
      return exception;
   }

   // Decodes the table entry selected by the key once and caches the text.
   private static int decodeString(long key) {
      // Bits 46 and up give the slot index. The method returns without change when the slot is
      // already decoded, or when the slot no longer holds raw String text.
      int index = (int)(key >>> 46);
      if (constantNames[index] != null) {
         return index;
      } else {
         Object cached = constants[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            int shift;
            // Bits 42 to 47 choose one of 64 shift amounts.
            switch ((int)(key >>> 42 & 63L)) {
               case 0:
                  shift = 26;
                  break;
               case 1:
                  shift = 20;
                  break;
               case 2:
                  shift = 56;
                  break;
               case 3:
                  shift = 11;
                  break;
               case 4:
                  shift = 28;
                  break;
               case 5:
                  shift = 50;
                  break;
               case 6:
                  shift = 6;
                  break;
               case 7:
                  shift = 0;
                  break;
               case 8:
                  shift = 49;
                  break;
               case 9:
                  shift = 27;
                  break;
               case 10:
                  shift = 40;
                  break;
               case 11:
                  shift = 18;
                  break;
               case 12:
                  shift = 13;
                  break;
               case 13:
                  shift = 8;
                  break;
               case 14:
                  shift = 52;
                  break;
               case 15:
                  shift = 38;
                  break;
               case 16:
                  shift = 4;
                  break;
               case 17:
                  shift = 33;
                  break;
               case 18:
                  shift = 7;
                  break;
               case 19:
                  shift = 62;
                  break;
               case 20:
                  shift = 36;
                  break;
               case 21:
                  shift = 29;
                  break;
               case 22:
                  shift = 12;
                  break;
               case 23:
                  shift = 1;
                  break;
               case 24:
                  shift = 45;
                  break;
               case 25:
                  shift = 44;
                  break;
               case 26:
                  shift = 46;
                  break;
               case 27:
                  shift = 47;
                  break;
               case 28:
                  shift = 48;
                  break;
               case 29:
                  shift = 42;
                  break;
               case 30:
                  shift = 58;
                  break;
               case 31:
                  shift = 15;
                  break;
               case 32:
                  shift = 60;
                  break;
               case 33:
                  shift = 37;
                  break;
               case 34:
                  shift = 22;
                  break;
               case 35:
                  shift = 24;
                  break;
               case 36:
                  shift = 17;
                  break;
               case 37:
                  shift = 43;
                  break;
               case 38:
                  shift = 51;
                  break;
               case 39:
                  shift = 35;
                  break;
               case 40:
                  shift = 32;
                  break;
               case 41:
                  shift = 55;
                  break;
               case 42:
                  shift = 9;
                  break;
               case 43:
                  shift = 41;
                  break;
               case 44:
                  shift = 34;
                  break;
               case 45:
                  shift = 39;
                  break;
               case 46:
                  shift = 3;
                  break;
               case 47:
                  shift = 53;
                  break;
               case 48:
                  shift = 57;
                  break;
               case 49:
                  shift = 10;
                  break;
               case 50:
                  shift = 30;
                  break;
               case 51:
                  shift = 2;
                  break;
               case 52:
                  shift = 25;
                  break;
               case 53:
                  shift = 5;
                  break;
               case 54:
                  shift = 21;
                  break;
               case 55:
                  shift = 54;
                  break;
               case 56:
                  shift = 16;
                  break;
               case 57:
                  shift = 59;
                  break;
               case 58:
                  shift = 63;
                  break;
               case 59:
                  shift = 14;
                  break;
               case 60:
                  shift = 31;
                  break;
               case 61:
                  shift = 61;
                  break;
               case 62:
                  shift = 23;
                  break;
               default:
                  shift = 19;
            }

            // Splits the low 42 bits into six 7-bit groups, highest first (bits 35 to 41 become
            // offsets[0]). Each group minus the shift is wrapped into 0 to 127. For example, a
            // group of 10 with shift 26 gives -16, which becomes 112.
            int[] offsets = new int[6];

            for (int i = 0; i < 6; i++) {
               int offset = (int)(key >>> 7 * (5 - i) & 127L) - shift;
               if (offset < 0) {
                  offset += 128;
               }

               offsets[i] = offset;
            }

            char[] chars = ((String)cached).toCharArray();

            // XORs each char with the offsets in turn, reusing them cyclically: for an eight-char
            // string, char 6 uses offsets[0] again. A zero offset stops the loop and leaves the
            // rest unchanged.
            for (int i = 0; i < chars.length; i++) {
               int offset = offsets[i % offsets.length];
               if (offset == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ offset);
            }

            // Only the decoded copy is stored. The raw String stays in constants, where it serves
            // as the "unresolved" marker for the resolve methods.
            constantNames[index] = new String(chars);
            return index;
         }
      }
   }

   // Finds the method described by a table entry in the class, its superclasses and their interfaces.
   private static Method resolveMethod(long key) {
      // The descriptor fields are separated by char code 8: a base-36 class key for the owner, the
      // method name, then base-36 class keys for each parameter type and finally the return type,
      // each ending in a separator. A slot already holding a Method is returned directly.
      int index = decodeString(key);
      Object cached = constants[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = constantNames[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         int typeCount = -1;
         int cursor = nameEnd;

         // Counts the separators after the name, which equals the number of type fields. For two
         // parameters plus a return type, typeCount is 3 and parameterTypes has length 2. With no
         // parameters, the array is empty.
         do {
            typeCount++;
            cursor++;
         } while ((cursor = descriptor.indexOf(8, cursor)) > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         int start = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int end = descriptor.indexOf(8, start);
            // Every parsed type passes through returnType, so after the loop it holds the last
            // field, the return type.
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));

            if (i < typeCount - 1) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         // First searches declared methods up the superclass chain, ending after java.lang.Object.
         // The first exact match is cached in the slot.
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, typeCount - 1, parameterTypes);
            if (method != null) {
               constants[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(232290788882548L);
               break;
            }
         }

         // Then walks the same chain again, searching each class's interfaces and their
         // superinterfaces depth-first.
         current = owner;

         while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], name, returnType, typeCount - 1, parameterTypes);
                  if (method != null) {
                     constants[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(232290788882548L);
            }
         }

         // No match anywhere gives a RuntimeException naming the owner, return type, name and
         // parameter types.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(name)
            .append('(');

         for (int i = 0; i < typeCount - 1; i++) {
            message.append(parameterTypes[i].getName());
            if (i < typeCount - 2) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   private static Field resolveField(long key) {
      // Here the descriptor is the owner key, the field name and the field type key. The type
      // field runs to the end of the text with no trailing separator.
      int index = decodeString(key);
      Object cached = constants[index];
      if (cached instanceof String) {
         String descriptor = constantNames[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
         separator++;
         int nameEnd = descriptor.indexOf(8, separator);
         String name = descriptor.substring(separator, nameEnd);
         nameEnd++;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
         Class current = owner;

         // For each class from the owner up to java.lang.Object, it checks declared fields first
         // and then that class's interfaces recursively. The first match is cached.
         while (true) {
            Field field = findDeclaredField(current, name, fieldType);
            if (field != null) {
               constants[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldInHierarchy(interfaces[i], name, fieldType);
                  if (field != null) {
                     constants[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(232290788882548L);
            }
         }

         // If no class or interface declares the field, a RuntimeException names the owner, type
         // and name.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
         throw new RuntimeException(message.toString());
      } else {
         return (Field)cached;
      }
   }

   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      // The site's first target gathers all call arguments into an Object[]. It prepends the
      // lookup, the site, the name and the type, then calls the static method from invokeHandle.
      // explicitCastArguments adapts its Object signature to the call type.
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = MethodHandles.insertArguments(
            invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type
         );
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return site;
      } catch (Exception e) {
         // Any failure while building the initial target becomes a RuntimeException carrying the
         // name and type.
         StringBuilder message = new StringBuilder()
            .append("")
            .append(" : ")
            .append(name)
            .append(" : ")
            .append(type.toString());
         String text = message.toString();
         throw new RuntimeException(text, e);
      }
   }

   // The first character of the kind selects field access or the method invocation style.
   private static MethodHandle buildFieldOrMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
      char mode = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (mode != 'A' && mode != '\u00ff' && mode != 'q' && mode != 'b') {
            method = resolveMethod(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (mode == '\u00d6') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (mode == 'u') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (mode == 'A') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (mode == '\u00ff') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (mode == 'q') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // The call's final argument is the long key, so a long parameter is inserted at the last
         // position and ignored. For example, a getter (Owner)T becomes (Owner, long)T when the
         // call type has two parameters.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         String text = message.toString();
         throw new RuntimeException(text);
      }
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         // The key always comes from the final call argument, boxed as a Long.
         long key = ((Long)arguments[arguments.length - 1]).longValue();
         MethodHandle handle = buildFieldOrMethodHandle(lookup, site, kind, type, key);
         // Installing the built handle makes later calls through this site bypass the bootstrap.
         // The current call is then completed by spreading its arguments into the same handle.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
         return spreader.invoke(arguments);
      } catch (Throwable thrown) {
         // Rethrows any Throwable unchecked and unchanged.
         throw rethrow(thrown);
      }
   }

   /**
    * A match needs an equal name, an identical return class, the same parameter count and an
    * identical class at every position. The first match in getDeclaredMethods order wins, and null
    * is returned if none matches.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = type.getDeclaredMethods();

      for (int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] candidateTypes = method.getParameterTypes();
            if (candidateTypes.length == parameterCount) {
               int matched = 0;

               while (matched < parameterCount && candidateTypes[matched] == parameterTypes[matched]) {
                  matched++;
               }

               if (matched >= parameterCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      // Checks the type itself, then each superinterface depth-first in getInterfaces order.
      // Superclasses are not searched.
      Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = type.getInterfaces()) != null) {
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
      // A field matches only on an equal name and an identical type class.
      Field[] fields = type.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
      // Same depth-first interface walk as findMethodInHierarchy, but for fields.
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = type.getInterfaces()) != null) {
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
      Class type;
      // On the first call the class is loaded by Class.forName from the decoded name and cached in
      // the slot. A load failure becomes a RuntimeException carrying only the message text.
      int index = decodeString(key);
      Object cached = constants[index];

      try {
         if (cached instanceof String) {
            type = Class.forName(constantNames[index]);
            constants[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      // Slots already resolved, including slot 1, which is preset to int.class, return the cached
      // Class. Class.forName cannot load primitive types, so that slot must be preset.
      type = (Class)cached;
      return type;
   }

   private static void initTables() {
      constants[0] = "";
      // Slot 1 starts resolved, and its constantNames entry is set so that decodeString treats it
      // as decoded.
      constants[1] = int.class;
      constantNames[1] = "java/lang/Integer";
      constants[2] = "";
      constants[3] = "";
      constants[4] = "";
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Same unchecked rethrow as CallLinkage.pass, used by bootstrapInvoke.
      throw (T)thrown;
   }
}
