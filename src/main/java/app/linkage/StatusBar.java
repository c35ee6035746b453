/*
 * Draws a fixed-size status overlay for a data source: a background, a glow outline and two text
 * lines, in a compact or a normal variant chosen once from the source's name. Every text string
 * comes from an accessor that, on first use, builds a MutableCallSite through bootstrap and keeps
 * it in a LinkageCell. The first call through that site runs invokeBootstrap. It resolves a class,
 * method or field from the encoded name tables (decodeIndex, then resolveClass, resolveMethod or
 * resolveField), turns it into a handle in resolveHandle, and rebinds the site to that handle.
 * cachedValues, cachedNames and LinkageCell.cells are shared static state, and initTables must
 * fill the tables before any lookup.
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

public class StatusBar extends StatusOverlay {

   /**
    * Fixed in the constructor; draw reads it to choose between the two pairs of strings.
    */
   private final boolean compact;
   private final DataSource context;

   /**
    * Per-slot state shared by index with cachedNames: an encoded String until the slot is
    * resolved, then replaced in place by the resolved Class, Field or Method. Later lookups return
    * that object directly.
    */
   private static final Object cachedValues[] = new Object[5];
   /**
    * Decoded text for each slot; a null entry tells decodeIndex the slot has not been decoded yet.
    */
   private static final String cachedNames[] = new String[5];

   static
   {
      // Runs in the static initializer so both tables are filled before decodeIndex or any
      // resolver reads them.
      initTables();
   }


   private static void initTables() {
      cachedValues[0] = "";
      // Slot 1 starts already resolved, with a non-null name, so decodeIndex returns at once and
      // resolveClass returns int.class without calling Class.forName.
      cachedValues[1] = (Class)int.class;
      cachedNames[1] = "java/lang/Integer";
      cachedValues[2] = "";
      cachedValues[3] = "";
      cachedValues[4] = "";
   }


   public StatusBar(DataSource context) {
      super(context);
      // Uses the constructor parameter rather than the field, because this.context is only
      // assigned on the next line.
      setLabel(labelPrefix(8068, 291910577837473L) + context.getName());
      this.context = context;
      // Compact mode is on when the name contains either marker; each marker string comes from its
      // own cell (6 and 7), so the first construction links those sites.
      this.compact = context.getName().contains(compactMarker(8069, 291910577837473L))
            || context.getName().contains(altCompactMarker(8070, 291910577837473L));
   }


   /**
    * Depth-first search: the methods declared on clazz itself, then each superinterface
    * recursively, in getInterfaces order; it never walks superclasses, which resolveMethod does
    * itself.
    */
   private static Method findMethodInHierarchy(Class clazz, String name, Class type, int singlePara$, Class paraarray$[]) {
      Method result = findDeclaredMethod(clazz, name, type, singlePara$, paraarray$);
      if (!(result == null))
         return result;
      // Interfaces are searched only after clazz's own methods miss, so a method declared on clazz
      // wins over an interface method with the same signature.
      Class[] interfaces = clazz.getInterfaces();
      if (!(interfaces == null)) {
         for (int i = 0; i < interfaces.length; i++) {
            result = findMethodInHierarchy(interfaces[i], name, type, singlePara$, paraarray$);
            if (!(result == null))
               return result;
         }
      }
      return (Method) null;
   }


   /**
    * Same depth-first order as findMethodInHierarchy but for fields: the class's own declared
    * fields first, then superinterfaces recursively, with no superclass walk.
    */
   private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
      Field result = findDeclaredField(clazz, name, type);
      if (!(result == null))
         return result;
      Class[] interfaces = clazz.getInterfaces();
      if (!(interfaces == null)) {
         for (int j = 0; j < interfaces.length; j++) {
            result = findFieldInHierarchy(interfaces[j], name, type);
            if (!(result == null))
               return result;
         }
      }
      return (Field) null;
   }


   @Override
   public void render() {
   }

   @Override
   public void update() {
   }

   @Override
   public double getWidth() {
   	// Width and height are constant, so layout never depends on the text drawn.
   	return (double) 10.0f;
   }
   
   @Override
   public double getHeight() {
   	return (double) 10.0f;
   }


   @Override
   public void draw() {
      try {
         // Подложка
         RenderUtils.drawRectOutlineDefault(getX(), getY(), getBoundsWidth(), getBoundsHeight(), (isHovered() ? Palette.hoveredBackground : Palette.background));
         RenderUtils.drawRoundedRectGlow(getX(), getY(), getBoundsWidth(), getBoundsHeight(), (isHovered() ? Palette.hoveredOutline : Palette.outline), 1f, 0.75f, 1f);

         // The parent draws after the background and outline so its output sits over them, and the
         // text drawn afterwards sits over everything.
         super.draw();

         // Selected and hovered both map to highlightText, so selection looks the same as hover.
         final Color displayColor = (isSelected() ? Palette.highlightText : (isHovered() ? Palette.highlightText : Palette.text));
         // Vertical middle of the bounds minus 2; for example y = 20 and height 10 give 20 + 5 - 2
         // = 23.
         final float textY = (float) (getY() + (getBoundsHeight() / 2)) - 2f;
         final float textX = (float) getX() + 2.5f;

         // Compact mode draws the strings from cells 0 and 2, normal mode those from cells 3 and
         // 4. Only the first line follows hover and selection; the second uses a fixed palette
         // colour.
         if (this.compact) {
            TextureDraw.drawText(displayColor, textX, textY, compactTitleText(8071, 291910577837473L), (float) 5.0f, (float) 5.0f, false);
            TextureDraw.drawText(Palette.accentText, textX, textY, compactDetailText(8072, 291910577837473L), (float) 5.0f, (float) 5.0f, false);
         } else {
            TextureDraw.drawText(displayColor, textX, textY, titleText(8073, 291910577837473L), (float) 5.0f, (float) 5.0f, false);
            TextureDraw.drawText(Palette.secondaryText, textX, textY, detailText(8074, 291910577837473L), (float) 5.0f, (float) 5.0f, false);
         }
      } catch (RenderException ex) {
         // wrapException returns the same instance, so the RenderException propagates unchanged.
         throw wrapException(ex);
      }
   }

   private static RenderException wrapException(RenderException ex) {
      return ex;
   }

   /**
    * Resolves the slot's field once and caches the Field in cachedValues; later calls return it
    * without any search.
    */
   private static Field resolveField(long hashKey$) {
      int slot$ = decodeIndex(hashKey$);
      Object cachedValue$ = cachedValues[slot$];
      if (cachedValue$ instanceof String) {
         String nameImage$ = cachedNames[slot$];
         // The decoded image is: owner class key, char 8, field name, char 8, field type key; both
         // keys are base-36 longs passed back into resolveClass.
         int seg$ = nameImage$.indexOf(8);
         Class c = (Class) resolveClass(Long.parseLong(nameImage$.substring(0, seg$), 36));
         int nextSeg$ = nameImage$.indexOf(8, seg$ + 1);
         String fieldName = nameImage$.substring(seg$ + 1, nextSeg$);
         int lastSeg$ = nextSeg$ + 1;
         // The type key has no trailing separator and runs to the end of the image.
         Class fieldType = (Class) resolveClass(Long.parseLong(nameImage$.substring(lastSeg$), 36));
         Class searchClass = c;

         // Walks up the superclass chain, trying each class's declared fields and then its
         // superinterfaces, until a match or java.lang.Object.
         while (true) {
            Field field = findDeclaredField(searchClass, fieldName, fieldType);
            if (!(field == null)) {
               cachedValues[slot$] = field;
               return field;
            }

            Class[] interfaces = searchClass.getInterfaces();
            if (!(interfaces == null)) {
               for (int j = 0; j < interfaces.length; j++) {
                  field = findFieldInHierarchy(interfaces[j], fieldName, fieldType);
                  if (!(field == null)) {
                     cachedValues[slot$] = field;
                     return field;
                  }
               }
            }

            // Reaching Object without a match ends the search with a RuntimeException naming the
            // owner, the type and the field.
            if (searchClass.getName().equals("java.lang.Object")) {
               StringBuffer messageBuffer = new StringBuffer();
               messageBuffer.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(messageBuffer.toString());
            }

            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
               // A class with no superclass, such as an interface, continues the walk from a class
               // resolved through a fixed key instead of stopping on null.
               searchClass = (Class) resolveClass(220704970618742L);
            }
         }
      } else {
         // Already resolved: the slot holds a Field, which is returned without decoding.
         return (Field) cachedValue$;
      }
   }


   /**
    * Builds the direct handle for one call site. The first char of role picks the member kind, and
    * dstType is the table key that names the member.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String role, MethodType targetType, long dstType) {
      char bits$ = role.charAt(0);
      Class owner$ = (Class) null;
      Field field = null;
      Method method = null;
      MethodHandle handle;

      try {
         // Four role chars select field access; any other char resolves a method instead.
         if (bits$ != '\u00CC' && bits$ != '\u00AA' && bits$ != 'p' && bits$ != 'q') {
            method = resolveMethod(dstType);
            owner$ = method.getDeclaringClass();
            String methodName$ = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (bits$ == '\u00DF') {
               handle = caller.findVirtual(owner$, methodName$, methodType);
            } else if (bits$ == 'd') {
               handle = caller.findStatic(owner$, methodName$, methodType);
            } else {
               // Any method role other than the virtual and static chars uses findSpecial, with
               // the owner itself as the special caller.
               handle = caller.findSpecial(owner$, methodName$, methodType, owner$);
            }
         } else {
            field = resolveField(dstType);
            owner$ = field.getDeclaringClass();
            String fieldName$ = field.getName();
            Class fieldType = field.getType();
            if (bits$ == '\u00CC') {
               handle = caller.findGetter(owner$, fieldName$, fieldType);
            } else if (bits$ == '\u00AA') {
               handle = caller.findSetter(owner$, fieldName$, fieldType);
            } else if (bits$ == 'p') {
               handle = caller.findStaticGetter(owner$, fieldName$, fieldType);
            } else {
               handle = caller.findStaticSetter(owner$, fieldName$, fieldType);
            }
         }

         // Inserts an ignored long at the site's last parameter position, so the resolved handle
         // accepts the trailing key argument that every call passes.
         return MethodHandles.dropArguments(handle, targetType.parameterCount() - 1, new Class[]{Long.TYPE});
      } catch (Exception ex) {
         StringBuilder errorBuilder = new StringBuilder();
         // The message names the field or method if resolution got that far, otherwise " null ".
         errorBuilder.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
         throw new RuntimeException(errorBuilder.toString());
      }
   }


   /**
    * Matches only methods declared on clazz, of any access. The name must be equal, and the return
    * type and each parameter type must be the identical Class, so subtypes and boxing never match.
    */
   private static Method findDeclaredMethod(Class clazz, String name, Class type, int singlePara$, Class paraarray$[]) {
      Method[] methods = clazz.getDeclaredMethods();

      MethodLoop:
      for (int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == type) {
            Class[] types = method.getParameterTypes();
            // singlePara$ is the expected parameter count; a count of 0 matches as soon as name,
            // return type and arity agree.
            if (types.length == singlePara$) {
               if (singlePara$ == 0) {
                  return method;
               }

               for (int j = 0; j < singlePara$; ++j) {
                  // Any mismatched parameter skips to the next candidate method, not to the next
                  // parameter.
                  if (types[j] != paraarray$[j]) {
                     continue MethodLoop;
                  }
               }

               return method;
            }
         }
      }

      return (Method) null;
   }

   /**
    * Resolves the slot's method once and caches the Method, searching the superclass chain first
    * and the interfaces second.
    */
   private static Method resolveMethod(long hashKey$) {
      int slot$ = decodeIndex(hashKey$);
      Object cachedValue$ = cachedValues[slot$];
      if (cachedValue$ instanceof String) {
         String nameImage$ = cachedNames[slot$];
         int seg$ = nameImage$.indexOf(8);
         Class c = (Class) resolveClass(Long.parseLong(nameImage$.substring(0, seg$), 36));
         int nextSeg$ = nameImage$.indexOf(8, seg$ + 1);
         String methodName = nameImage$.substring(seg$ + 1, nextSeg$);
         int offset$ = -1;
         int lastMarker$ = nextSeg$;

         // Counts the char-8 separators after the name. With "K\bname\bA\bB\bR\b", offset$ ends at
         // 3, one per encoded class.
         do {
            ++offset$;
            ++lastMarker$;
            lastMarker$ = nameImage$.indexOf(8, lastMarker$);
         } while (lastMarker$ > -1);

         // All but the last encoded class are parameters: 3 classes give 2 parameters, A and B,
         // and return type R.
         int paraCount$ = offset$ - 1;
         Class[] paraArray$ = new Class[paraCount$];
         Class returnType = null;
         int scanPos$ = nextSeg$ + 1;

         // the last encoded class is the return type, the ones before it are the parameters
         for (int j = 0; j < offset$; j++) {
            int nextScanPos$ = nameImage$.indexOf(8, scanPos$);
            // returnType is overwritten on each pass, so after the loop it holds the last class,
            // while the earlier ones are copied into paraArray$.
            returnType = (Class) resolveClass(Long.parseLong(nameImage$.substring(scanPos$, nextScanPos$), 36));
            if (j < paraCount$) {
               paraArray$[j] = returnType;
            }

            scanPos$ = nextScanPos$ + 1;
         }

         // First pass: only the declared methods of each class up the superclass chain.
         Class searchClass = c;

         do {
            Method method = findDeclaredMethod(searchClass, methodName, returnType, paraCount$, paraArray$);
            if (!(method == null)) {
               cachedValues[slot$] = method;
               return method;
            }

            if (searchClass.getName().equals("java.lang.Object")) {
               break;
            }

            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
               searchClass = (Class) resolveClass(220704970618742L);
               // On a null superclass this pass stops after picking the fallback class; the
               // interface pass below restarts from c anyway.
               break;
            }
         } while (true);


         // Second pass: from c again, searches each class's superinterfaces, so a superclass
         // method always wins over an interface method.
         searchClass = c;

         do {
            Class[] interfaces = searchClass.getInterfaces();
            if (!(interfaces == null)) {
               for (int k = 0; k < interfaces.length; k++) {
                  Method method = findMethodInHierarchy(interfaces[k], methodName, returnType, paraCount$, paraArray$);
                  if (!(method == null)) {
                     cachedValues[slot$] = method;
                     return method;
                  }
               }
            }

            if (searchClass.getName().equals("java.lang.Object")) {
               break;
            }

            searchClass = searchClass.getSuperclass();
            if (searchClass == null) {
               // Unlike the first pass, this one continues from the fallback class, so its
               // interfaces are searched as well.
               searchClass = (Class) resolveClass(220704970618742L);
            }
         } while (true);


         StringBuffer messageBuffer = new StringBuffer();
         // No match in either pass gives a RuntimeException with the full signature, e.g. "R
         // name(A, B)" inside the owner class.
         messageBuffer.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

         int p = 0;
         while (p < paraCount$) {
            messageBuffer.append(paraArray$[p].getName());
            if (++p < paraCount$) {
               messageBuffer.append(", ");
            }
         }

         messageBuffer.append(')');
         throw new RuntimeException(messageBuffer.toString());
      } else {
         // Already resolved: the slot holds a Method.
         return (Method) cachedValue$;
      }
   }


   /**
    * Returns the first declared field whose name matches and whose type is the identical Class;
    * inherited fields are left to the callers' walks.
    */
   private static Field findDeclaredField(Class clazz, String name, Class type) {
      Field[] fields = clazz.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) &&
           field.getType() == type) {
            return field;
         }
      }

      return (Field) null;
   }

   /**
    * Loads the slot's class by its decoded name on first use and replaces the encoded entry with
    * the Class object.
    */
   private static Class resolveClass(long hashKey$) {
      int slot$ = decodeIndex(hashKey$);
      Object cachedValue$ = cachedValues[slot$];

      try {
         if (cachedValue$ instanceof String) {
            // Class.forName gets the decoded name; any failure becomes a RuntimeException carrying
            // only the exception's text.
            Class c = Class.forName(cachedNames[slot$]);
            cachedValues[slot$] = c;
            return c;
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex.toString());
      }
      // A slot that holds a Field or Method would fail this cast, so each slot must serve a single
      // kind of lookup.
      return (Class) cachedValue$;
   }

   /**
    * Makes a MutableCallSite whose first target routes every call to invokeBootstrap; nothing is
    * resolved until the site is first invoked.
    */
   private static CallSite bootstrap(MethodHandles.Lookup invoker, String compositString$, MethodType targetType) {
      MutableCallSite callSite = new MutableCallSite(targetType);

      try {
         // The collector packs all call arguments into one Object[], and the inserted leading
         // values supply the lookup, the site, the name and the type.
         MethodHandle applicator = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, targetType.parameterCount()), Integer.valueOf(0), new Object[]{invoker, callSite, compositString$, targetType});
         // Adapts the Object-typed handle to the site's exact type, boxing primitives such as the
         // int and long arguments.
         applicator = MethodHandles.explicitCastArguments(applicator, targetType);
         callSite.setTarget(applicator);
         return callSite;
      } catch (Exception ex) {
         throw new RuntimeException("" + " : " + compositString$ + " : " + targetType.toString(), ex);
      }
   }

   /**
    * Runs on a site's first call: it resolves the real handle, rebinds the site to it, then
    * completes this call through it.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup invoker, MutableCallSite callSite, String role, MethodType targetType, Object[] xargs) {
      try {
         // The last call argument is always the boxed long key that names the member to resolve.
         long dstType = ((Long)xargs[xargs.length - 1]).longValue();
         MethodHandle handle = resolveHandle(invoker, callSite, role, targetType, dstType);
         handle = MethodHandles.explicitCastArguments(handle, targetType);
         // After setTarget, later calls go straight to the resolved handle and skip this method.
         callSite.setTarget(handle);
         // Spreads the collected arguments back out, so the first call gets the same result as
         // later ones.
         return handle.asSpreader(Object[].class, xargs.length).invoke(xargs);
      } catch (Throwable thrown) {
         // rethrow lets checked throwables leave without wrapping.
         throw rethrow(thrown);
      }
   }


   // Decodes the name stored in the given slot once and caches it; returns the slot index.
   private static int decodeIndex(long hash) {
      // The top 18 bits of the key select the slot; the value must be 0 to 4, or the array access
      // throws ArrayIndexOutOfBoundsException.
      int modeOrdi = (int) (hash >>> 46);
      // A non-null name means the slot was decoded before, so the work is done only once.
      if (cachedNames[modeOrdi] != null) {
         return modeOrdi;
      }

      Object encoded = cachedValues[modeOrdi];
      if (encoded instanceof String) {
         int offset$ = 0;
         // Bits 42 to 47 pick one of 64 offsets from this table; the offset is subtracted from
         // every key byte below.
         switch ((int) (hash >>> 42 & 63L)) {
            case 0:
               offset$ = 29;
               break;
            case 1:
               offset$ = 58;
               break;
            case 2:
               offset$ = 9;
               break;
            case 3:
               offset$ = 15;
               break;
            case 4:
               offset$ = 46;
               break;
            case 5:
               offset$ = 40;
               break;
            case 6:
               offset$ = 24;
               break;
            case 7:
               offset$ = 12;
               break;
            case 8:
               offset$ = 41;
               break;
            case 9:
               offset$ = 6;
               break;
            case 10:
               offset$ = 53;
               break;
            case 11:
               offset$ = 52;
               break;
            case 12:
               offset$ = 47;
               break;
            case 13:
               offset$ = 38;
               break;
            case 14:
               offset$ = 39;
               break;
            case 15:
               offset$ = 27;
               break;
            case 16:
               offset$ = 44;
               break;
            case 17:
               offset$ = 5;
               break;
            case 18:
               offset$ = 4;
               break;
            case 19:
               offset$ = 51;
               break;
            case 20:
               offset$ = 7;
               break;
            case 21:
               offset$ = 23;
               break;
            case 22:
               offset$ = 8;
               break;
            case 23:
               offset$ = 28;
               break;
            case 24:
               offset$ = 36;
               break;
            case 25:
               offset$ = 16;
               break;
            case 26:
               offset$ = 34;
               break;
            case 27:
               offset$ = 35;
               break;
            case 28:
               offset$ = 54;
               break;
            case 29:
               offset$ = 57;
               break;
            case 30:
               offset$ = 49;
               break;
            case 31:
               offset$ = 43;
               break;
            case 32:
               offset$ = 10;
               break;
            case 33:
               offset$ = 30;
               break;
            case 34:
               offset$ = 22;
               break;
            case 35:
               offset$ = 37;
               break;
            case 36:
               offset$ = 42;
               break;
            case 37:
               offset$ = 14;
               break;
            case 38:
               offset$ = 61;
               break;
            case 39:
               offset$ = 59;
               break;
            case 40:
               offset$ = 50;
               break;
            case 41:
               offset$ = 26;
               break;
            case 42:
               offset$ = 45;
               break;
            case 43:
               offset$ = 13;
               break;
            case 44:
               offset$ = 32;
               break;
            case 45:
               offset$ = 63;
               break;
            case 46:
               offset$ = 1;
               break;
            case 47:
               offset$ = 0;
               break;
            case 48:
               offset$ = 11;
               break;
            case 49:
               offset$ = 60;
               break;
            case 50:
               offset$ = 19;
               break;
            case 51:
               offset$ = 25;
               break;
            case 52:
               offset$ = 33;
               break;
            case 53:
               offset$ = 55;
               break;
            case 54:
               offset$ = 2;
               break;
            case 55:
               offset$ = 48;
               break;
            case 56:
               offset$ = 3;
               break;
            case 57:
               offset$ = 56;
               break;
            case 58:
               offset$ = 21;
               break;
            case 59:
               offset$ = 31;
               break;
            case 60:
               offset$ = 20;
               break;
            case 61:
               offset$ = 62;
               break;
            case 62:
               offset$ = 17;
               break;
            // Only selector 63 reaches the default, because the mask limits the selector to 0 to
            // 63.
            default:
               offset$ = 18;
         }


         int j = 0;
         int[] keys = new int[6];

         for (; j < 6; ++j) {
            // The six keys come from six 7-bit groups, bits 35 to 41 first and bits 0 to 6 last,
            // each minus the offset.
            int key = (int) (hash >>> 7 * (6 - j - 1) & 127L) - offset$;
            // Wraps into 0 to 127; a group of 5 with offset 9 gives -4, stored as 124.
            if (key < 0) {
               key += 128;
            }
            keys[j] = key;
         }

         char[] chars = ((String) encoded).toCharArray();

         // XORs the chars with the keys in turn: char 0 with keys[0], char 6 with keys[0] again.
         for (j = 0; j < chars.length; j++) {
            int key = keys[j % keys.length];
            // A zero key stops decoding, and the chars from that point on are left as they are.
            if (key == 0) {
               break;
            }
            chars[j] ^= key;
         }

         // Stores the decoded text, which also marks the slot as done for later calls.
         cachedNames[modeOrdi] = new String(chars);
         return modeOrdi;
      } else {
         return modeOrdi;
      }
   }

   /**
    * Generic erasure lets any Throwable, checked or not, escape undeclared; the RuntimeException
    * return type only lets callers write "throw rethrow(x)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Each string accessor follows this pattern for its own cell. It links a call site of type
    * (int, long) -> String on the first call and keeps the site, or the linkage error, for every
    * later call.
    */
   private static String compactTitleText(int id$, long k$) {
      LinkageCell linked = LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            // keep stores only if the cell is still empty, so threads that race here all get the
            // first stored cell.
            linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // A failed link is stored as well, so every later call rethrows the same error instead
            // of linking again.
            linked = LinkageCell.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact site type: an int and a long argument and a String result
         // cast, or it throws WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id$, k$);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 2, the compact detail line in draw.
    */
   private static String compactDetailText(int id$, long k$) {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id$, k$);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 3, the normal title line in draw.
    */
   private static String titleText(int id$, long k$) {
      LinkageCell linked = LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id$, k$);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 4, the normal detail line in draw.
    */
   private static String detailText(int id$, long k$) {
      LinkageCell linked = LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id$, k$);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 5, the prefix of the constructor's label.
    */
   private static String labelPrefix(int id$, long k$) {
      LinkageCell linked = LinkageCell.cells.get(5);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id$, k$);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 6, the first compact-mode marker tested in the constructor.
    */
   private static String compactMarker(int id$, long k$) {
      LinkageCell linked = LinkageCell.cells.get(6);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id$, k$);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Cell 7, the second compact-mode marker.
    */
   private static String altCompactMarker(int id$, long k$) {
      LinkageCell linked = LinkageCell.cells.get(7);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id$, k$);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell per site; a failed link is kept and rethrown.
   private static final class LinkageCell {
      /**
       * Cells 0 and 2 to 7 hold string call sites, cell 1 the bootstrap handle and cell 8 the
       * invokeBootstrap handle; a null entry means not yet linked.
       */
      static final AtomicReferenceArray<StatusBar.LinkageCell> cells = new AtomicReferenceArray(9);
      final Object value;
      final LinkageError error;

      /**
       * Exactly one of value and error is meant to be non-null; get relies on error being null to
       * return value.
       */
      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null makes the first stored cell final, and the re-read returns
       * whichever cell won the race.
       */
      static StatusBar.LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new StatusBar.LinkageCell(value, error));
         return (StatusBar.LinkageCell)cells.get(cell);
      }

      /**
       * Rethrows the same stored LinkageError instance on every call to a cell that failed to
       * link.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap with args (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals args[2].
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)made).getTarget().type().equals(args[2])) {
               return made;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap handle with at least two parameters whose first is a Lookup;
       * otherwise it throws BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object result = bootstrap.invokeWithArguments(args);
               // Passing the result through identity of args[2] casts it to that class, so a value
               // of the wrong type fails here.
               return MethodHandles.identity((Class)args[2]).invoke(result);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Turns a reflective exception into the matching LinkageError subclass; a cause that is
       * already a LinkageError is returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException reflection) {
         if (reflection.getCause() instanceof LinkageError) {
            return (LinkageError)reflection.getCause();
         } else {
            LinkageError linkage = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) {
               linkage = new IllegalAccessError(reflection.getMessage());
            }

            if (reflection instanceof NoSuchMethodException) {
               linkage = new NoSuchMethodError(reflection.getMessage());
            }

            if (reflection instanceof NoSuchFieldException) {
               linkage = new NoSuchFieldError(reflection.getMessage());
            }

            // The original cause is kept, or the reflective exception itself when it has none.
            linkage.initCause((Throwable)(reflection.getCause() == null ? reflection : reflection.getCause()));
            return (LinkageError)linkage;
         }
      }

      /**
       * Same unchecked-throw trick as rethrow, used by the string accessors.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }

   /**
    * Looks up, once, the static method of this class whose signature is invokeType, and caches the
    * handle or the linkage failure in cell 8.
    */
   private static MethodHandle invokeHandle() {
      LinkageCell linked = LinkageCell.cells.get(8);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(8, MethodHandles.lookup().findStatic(StatusBar.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(8, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(8, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches invokeBootstrap's parameters: lookup, site, name, type and the collected Object[].
    */
   private static MethodType invokeType() {
      return MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/invoke/MutableCallSite;Ljava/lang/String;Ljava/lang/invoke/MethodType;[Ljava/lang/Object;)Ljava/lang/Object;", StatusBar.class.getClassLoader());
   }

   /**
    * Same lazy pattern as invokeHandle, for a method with the bootstrap signature, cached in cell
    * 1.
    */
   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(StatusBar.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Standard call-site bootstrap shape: lookup, name and type in, CallSite out.
    */
   private static MethodType bootstrapType() {
      return MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", StatusBar.class.getClassLoader());
   }

   /**
    * An int id and a long key in, a String out; it must match the invokeExact calls in the string
    * accessors.
    */
   private static MethodType stringSiteType() {
      return MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", StatusBar.class.getClassLoader());
   }

}
