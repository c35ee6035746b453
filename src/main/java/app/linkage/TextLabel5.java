/*
 * Draws one line of text inside a component's bounds, with configurable size, colour, offsets and
 * padding, and an optional supplier that replaces the text on each draw. The vertical centring in
 * draw and the width in measurePaddedWidth measure strings fetched through linkString and
 * linkStringAlt rather than the label's text. Each of those two methods lazily builds a call site
 * of type (int, long)String from a static bootstrap method of this class found by its type, then
 * invokes the site's current target. bootstrapCallSite and bootstrapInvoke build a MutableCallSite
 * whose first call resolves a field or method by reflection from a long key and relinks the site
 * to it. decodeEntry maps that key to a slot of the shared resolvedCache and decodedNames arrays,
 * which resolveClass, resolveMethod and resolveField read and update in place. Lazily built
 * handles and sites are stored once per slot in CallSiteLinkage.cells, so concurrent first calls
 * settle on one result or error.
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
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class TextLabel5 extends Component2 {
   private boolean altLayout;
   /**
    * Horizontal inset added to getX() when drawing; starts 5 units right of the component's left
    * edge until setOffsetX changes it.
    */
   private float offsetX = 5.0F;
   private float offsetY = 0.0F;
   /**
    * When non-null, draw pulls a new value from this supplier before every paint and overwrites
    * text; null leaves text as last set.
    */
   @Nullable
   private Supplier<String> textSupplier;
   private Color color;
   /**
    * Extra width added only by measurePaddedWidth; 4 unless setPadding changes it.
    */
   private int padding;
   protected double size;
   protected String text;
   /**
    * Static value read by verifyGuard; it starts at 0, so the static initialiser sets it to 116.
    */
   private static int guardValue;
   /**
    * Per-slot member cache shared by the resolve methods: a String entry marks the slot as not yet
    * resolved, any other entry is the resolved Class, Method or Field and is returned as is.
    */
   private static final Object[] resolvedCache = new Object[5];
   /**
    * Decoded descriptor per slot, filled by decodeEntry on first use; a non-null entry makes
    * decodeEntry return at once.
    */
   private static final String[] decodedNames = new String[5];

   public TextLabel5(String text) {
      // Uses a size of 0.75, which getRenderer and getAltRenderer receive on every draw and
      // measurement.
      this(text, 0.75D);
   }

   public TextLabel5(String text, double size) {
      // Colour and padding start at Palette.defaultColor and 4; the three- and four-argument
      // constructors chain here and then override colour and layout.
      this.color = Palette.defaultColor;
      this.padding = 4;
      this.text = text;
      this.size = size;
   }

   /**
    * reset, flush, release and prepare do nothing for this component; all its state lives in
    * fields read on draw.
    */
   @Override
   public void reset() {
   }

   @Override
   public void flush() {
   }

   @Override
   public void release() {
   }

   @Override
   public void draw() {
      // Pulling the supplier first means this draw shows the supplier's current value; with no
      // supplier the text stays as last set.
      if (this.textSupplier != null) {
         this.setText((String)this.textSupplier.get());
      }

      TextRenderer renderer;
      // altLayout chooses between two renderer lookups for the same size; the measure methods
      // below use getRenderer only, whatever altLayout is.
      if (this.altLayout) {
         renderer = getAltRenderer(this.size);
      } else {
         renderer = getRenderer(this.size);
      }

      // Centres the text vertically within the component bounds.
      double lineHeight = renderer.getStringWidth(linkString(6100, 338207458708148L));
      // Example: getY() 10, getHeight() 20 and a measured 8 give y = 10 + 10 - 4 = 16, to which
      // offsetY is then added.
      double y = getY() + getHeight() / 2.0D - lineHeight / 2.0D;
      // offsetX and offsetY are stored as floats and widened back to double here.
      renderer.drawStringPacked(this.text, getX() + (double)this.offsetX, y + (double)this.offsetY, this.color);
   }

   @Override
   public void prepare(CallSiteLinker linker) {
   }

   public double measureWidth() {
      // Width of the current text via getStringWidth; text from a supplier counts only after draw
      // or setTextSupplier has pulled it.
      TextRenderer renderer = getRenderer(this.size);
      return renderer.getStringWidth(this.text);
   }

   public double measureLineHeight() {
      // Uses getCachedStringWidth on the text rather than a separate height query; measureHeight
      // returns the same value.
      TextRenderer renderer = getRenderer(this.size);
      return renderer.getCachedStringWidth(this.text);
   }

   @Override
   public double measurePaddedWidth() {
      // The measured string comes from linkStringAlt, not from text, so the result does not change
      // with the label's text; padding is then added, e.g. a measurement of 30 with the default
      // padding 4 yields 34.
      TextRenderer renderer = getRenderer(this.size);
      return renderer.getStringWidth(linkStringAlt(6101, 338207458708148L)) + (double)this.padding;
   }

   @Override
   public double measureHeight() {
      TextRenderer renderer = getRenderer(this.size);
      return renderer.getCachedStringWidth(this.text);
   }

   public Color getColor() {
      return this.color;
   }

   public String getText() {
      return this.text;
   }

   public double getSize() {
      return this.size;
   }

   /**
    * Stored as float, so doubles beyond float precision are rounded.
    */
   public void setOffsetX(double offsetX) {
      this.offsetX = (float)offsetX;
   }

   public void setOffsetY(double offsetY) {
      this.offsetY = (float)offsetY;
   }

   /**
    * Reads the supplier once at once so text is current before the next draw; passing null only
    * stops later updates and keeps the last text.
    */
   public void setTextSupplier(@Nullable Supplier<String> supplier) {
      this.textSupplier = supplier;
      if (supplier != null) {
         this.setText((String)supplier.get());
      }

   }

   @Nullable
   public Supplier<String> getTextSupplier() {
      return this.textSupplier;
   }

   public boolean getAltLayout() {
      return this.altLayout;
   }

   public void setAltLayout(boolean altLayout) {
      this.altLayout = altLayout;
   }

   public void setColor(Color color) {
      this.color = color;
   }

   /**
    * While a supplier is set, draw overwrites this value, so a direct setText lasts only until the
    * next draw.
    */
   public void setText(String text) {
      this.text = text;
   }

   public void setSize(double size) {
      this.size = size;
   }

   public void setPadding(int padding) {
      this.padding = padding;
   }

   /**
    * Chains through the two-argument constructor, then replaces the default colour.
    */
   public TextLabel5(String text, double size, Color color) {
      this(text, size);
      this.setColor(color);
   }

   public TextLabel5(String text, double size, Color color, boolean altLayout) {
      this(text, size, color);
      // Set directly, making draw use getAltRenderer instead of getRenderer.
      this.altLayout = altLayout;
   }

   /**
    * Returns the Class cached in the key's slot, or on first use loads it with Class.forName from
    * the decoded name and stores it in place; a slot already holding a Class, such as the one
    * initCaches fills with Integer.TYPE, is returned without loading. Any loading failure becomes
    * a RuntimeException carrying only the original exception's text.
    */
   private static Class resolveClass(long key) {
      Object placeholder = null;
      int index = decodeEntry(key);
      Object entry = resolvedCache[index];
      if (entry instanceof String) {
         try {
            Class resolved = Class.forName(decodedNames[index]);
            resolvedCache[index] = resolved;
            return resolved;
         } catch (Exception e) {
            throw new RuntimeException(e.toString());
         }
      } else {
         return (Class)entry;
      }
   }

   private static Method resolveMethod(long key) {
      // The slot's descriptor separates its parts with the character of code 8: an owner class key
      // in base 36, the method name, then type keys in base 36 each ended by a separator. The
      // found Method replaces the descriptor in resolvedCache so later calls return it directly.
      int index = decodeEntry(key);
      Object entry = resolvedCache[index];
      if (entry instanceof String) {
         String descriptor = decodedNames[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         // Counts type keys after the name. Example with letters for keys: o, n, p, r each
         // followed by a separator, at positions 1, 3, 5 and 7; end is 3, the loop finds 5 and
         // then 7 and stops, giving typeCount 2, i.e. parameter p and return type r. A key without
         // a trailing separator is not counted.
         int typeCount = -1;
         start = end;

         do {
            typeCount++;
            start++;
         } while ((start = descriptor.indexOf(8, start)) > -1);

         // The last type in the descriptor is the return type, the others are parameter types.
         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         start = end + 1;

         for(int i = 0; i < typeCount; ++i) {
            end = descriptor.indexOf(8, start);
            // returnType takes each resolved type in turn, so after the loop it holds the last
            // one.
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         // First pass: declared methods only, from owner up through its superclasses until
         // java.lang.Object has been searched; a match needs an equal name, an identical return
         // type and identical parameter types.
         Class current = owner;

         while(true) {
            Method found = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (found != null) {
               resolvedCache[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // A null superclass, as for an interface owner, ends this pass.
            if ((current = current.getSuperclass()) == null) {
               resolveClass(236253610379627L);
               break;
            }
         }

         // Second pass: for the owner and each superclass, searches the interfaces each one
         // declares, recursing into superinterfaces through findMethod.
         current = owner;

         while(true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method found = findMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                  if (found != null) {
                     resolvedCache[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // When the superclass is null, the walk continues from the class resolved from a fixed
            // key.
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(236253610379627L);
            }
         }

         // Neither pass matched: the message names owner, return type, name and parameter types,
         // and the slot keeps its descriptor, so a later call parses and searches again.
         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int i = 0;

         while(i < parameterTypes.length) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   private static Field resolveField(long key) {
      // Uses resolveMethod's descriptor format with exactly three parts: owner key, field name,
      // and a type key that runs to the end of the string with no trailing separator. Unlike
      // resolveMethod, each class in the chain is checked for a declared field and then for its
      // interfaces' fields before moving to its superclass.
      int index = decodeEntry(key);
      Object entry = resolvedCache[index];
      if (entry instanceof String) {
         String descriptor = decodedNames[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         start = end + 1;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(start), 36));
         Class current = owner;

         while(true) {
            Field found = findDeclaredField(current, name, fieldType);
            if (found != null) {
               resolvedCache[index] = found;
               return found;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findField(interfaces[i], name, fieldType);
                  if (inherited != null) {
                     resolvedCache[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Reached only after java.lang.Object itself was searched; the descriptor stays
            // cached, so a later call retries.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(236253610379627L);
            }
         }
      } else {
         return (Field)entry;
      }
   }

   // Decodes the cached descriptor whose index and cipher parameters are packed into the key.
   private static int decodeEntry(long key) {
      // The top 18 bits give the slot index, and bits 42 to 47 select one of 64 shifts in the
      // switch below.
      int index = (int)(key >>> 46);
      // A decoded name already present, or a slot that no longer holds a String, needs no work, so
      // repeated lookups return at once.
      if (decodedNames[index] != null) {
         return index;
      } else {
         Object entry = resolvedCache[index];
         if (!(entry instanceof String)) {
            return index;
         } else {
            int shift;
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 52;
               break;
            case 1:
               shift = 19;
               break;
            case 2:
               shift = 55;
               break;
            case 3:
               shift = 8;
               break;
            case 4:
               shift = 51;
               break;
            case 5:
               shift = 46;
               break;
            case 6:
               shift = 5;
               break;
            case 7:
               shift = 12;
               break;
            case 8:
               shift = 38;
               break;
            case 9:
               shift = 25;
               break;
            case 10:
               shift = 6;
               break;
            case 11:
               shift = 53;
               break;
            case 12:
               shift = 58;
               break;
            case 13:
               shift = 63;
               break;
            case 14:
               shift = 9;
               break;
            case 15:
               shift = 24;
               break;
            case 16:
               shift = 41;
               break;
            case 17:
               shift = 39;
               break;
            case 18:
               shift = 4;
               break;
            case 19:
               shift = 43;
               break;
            case 20:
               shift = 30;
               break;
            case 21:
               shift = 3;
               break;
            case 22:
               shift = 35;
               break;
            case 23:
               shift = 20;
               break;
            case 24:
               shift = 37;
               break;
            case 25:
               shift = 36;
               break;
            case 26:
               shift = 50;
               break;
            case 27:
               shift = 1;
               break;
            case 28:
               shift = 34;
               break;
            case 29:
               shift = 7;
               break;
            case 30:
               shift = 27;
               break;
            case 31:
               shift = 56;
               break;
            case 32:
               shift = 15;
               break;
            case 33:
               shift = 22;
               break;
            case 34:
               shift = 23;
               break;
            case 35:
               shift = 11;
               break;
            case 36:
               shift = 59;
               break;
            case 37:
               shift = 17;
               break;
            case 38:
               shift = 10;
               break;
            case 39:
               shift = 49;
               break;
            case 40:
               shift = 40;
               break;
            case 41:
               shift = 33;
               break;
            case 42:
               shift = 2;
               break;
            case 43:
               shift = 48;
               break;
            case 44:
               shift = 61;
               break;
            case 45:
               shift = 0;
               break;
            case 46:
               shift = 13;
               break;
            case 47:
               shift = 57;
               break;
            case 48:
               shift = 32;
               break;
            case 49:
               shift = 62;
               break;
            case 50:
               shift = 16;
               break;
            case 51:
               shift = 47;
               break;
            case 52:
               shift = 29;
               break;
            case 53:
               shift = 28;
               break;
            case 54:
               shift = 14;
               break;
            case 55:
               shift = 60;
               break;
            case 56:
               shift = 54;
               break;
            case 57:
               shift = 21;
               break;
            case 58:
               shift = 45;
               break;
            case 59:
               shift = 26;
               break;
            case 60:
               shift = 18;
               break;
            case 61:
               shift = 44;
               break;
            case 62:
               shift = 42;
               break;
            default:
               shift = 31;
            }

            // Each of the six 7-bit groups in the low 42 bits, most significant first, is reduced
            // by the shift modulo 128. Example with made-up numbers: a group of 3 and a shift of 5
            // gives -2, wrapped to 126.
            int offset = shift;
            int[] keyBytes = new int[6];

            for(int i = 0; i < 6; ++i) {
               int value = (int)(key >>> 7 * (5 - i) & 127L);
               value -= offset;
               if (value < 0) {
                  value += 128;
               }

               keyBytes[i] = value;
            }

            char[] chars;
            int length = (chars = ((String)entry).toCharArray()).length;

            // The six values are XORed over the characters in a repeating cycle; a value of 0
            // stops the loop and leaves the remaining characters unchanged.
            for(int i = 0; i < length; ++i) {
               int mask;
               if ((mask = keyBytes[i % keyBytes.length]) == 0) {
                  break;
               }

               chars[i] ^= mask;
            }

            // Only decodedNames is written; resolvedCache keeps its String, so the resolve methods
            // still see the slot as unresolved and parse the decoded text.
            decodedNames[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Linear scan of getDeclaredMethods for an exact match by name, return type and each parameter
    * type compared by identity, with no subtype matching; null when nothing matches.
    * parameterCount must equal parameterTypes.length for the inner loop to stay in bounds.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods;
      int count = (methods = type.getDeclaredMethods()).length;

      for(int i = 0; i < count; ++i) {
         Method method;
         if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
            Class[] candidateTypes;
            if ((candidateTypes = method.getParameterTypes()).length == parameterCount) {
               int j = 0;

               while(j < parameterCount && candidateTypes[j] == parameterTypes[j]) {
                  ++j;
               }

               if (j >= parameterCount) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Depth-first: the type's own declared methods, then each directly implemented interface in
    * declaration order, recursing into superinterfaces; superclasses are not visited here.
    */
   private static Method findMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method;
      if ((method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes)) != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = type.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * First declared field with the given name and an identical type, or null; inherited fields are
    * not considered.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field field;
      Field[] fields;
      int count = (fields = type.getDeclaredFields()).length;

      for(int i = 0; i < count; ++i) {
         if ((field = fields[i]).getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Same depth-first order as findMethod, applied to fields.
    */
   private static Field findField(Class type, String name, Class fieldType) {
      Field field;
      if ((field = findDeclaredField(type, name, fieldType)) != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = type.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findField(interfaces[i], name, fieldType);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   /**
    * Runs from the static initialiser before any lookup. Slots holding a String count as
    * unresolved descriptors; slot 1 is preset to Integer.TYPE, so resolveClass returns it without
    * loading, and its decodedNames entry is already filled.
    */
   private static void initCaches() {
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

   /**
    * Throws the given throwable unchanged, checked or not, since the cast to T is erased; the
    * RuntimeException return type lets callers write throw rethrowUnchecked(...). It never returns
    * normally.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Returns its argument unchanged.
    */
   private static RenderException passThrough(RenderException exception) {
      return exception;
   }

   /**
    * Looks up a static method of this class with bootstrapType's shape and caches the handle, or
    * the LinkageError the lookup raised, in cell 1; later calls reuse it and rethrow a cached
    * error instead of retrying.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked;
      if ((linked = CallSiteLinkage.cells.get(1)) == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TextLabel5.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1, (Object)null, (LinkageError)CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(1, (Object)null, e);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Builds a mutable site whose first target collects all call arguments into an Object[] and
    * passes them, after the lookup, the site itself, the name and the type, to collectorHandle's
    * method; explicitCastArguments adapts that method's Object result to the site type. Failures
    * are wrapped with the name and type in the message.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle collector = collectorHandle();
         MethodHandle target = MethodHandles.insertArguments(collector.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
         site.setTarget(MethodHandles.explicitCastArguments(target, type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static MethodType bootstrapType() {
      // (Lookup, String, MethodType) returning CallSite, the standard shape of an invokedynamic
      // bootstrap method.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         // The key is read from the last argument, which must be a Long. The resolved handle
         // becomes the site's target so later calls skip this path, and the current call is
         // completed by spreading the same arguments into it.
         MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long)arguments[arguments.length - 1]).longValue());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   // The first character of the call site name selects the kind of member handle to look up.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // 'f', 'e', 'd' and 'ò' select a field's instance getter, instance setter, static getter and
      // static setter; 'ö' selects a virtual method, 'Ì' a static method, and any other character
      // findSpecial with the declaring class as caller.
      char kind = name.charAt(0);
      MethodHandle handle = null;
      Field field = null;
      Method method = null;

      try {
         if (kind == 'f' || kind == 'e' || kind == 'd' || kind == 'ò') {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'f') {
               handle = lookup.findGetter(declaringClass, fieldName, fieldType);
            } else if (kind == 'e') {
               handle = lookup.findSetter(declaringClass, fieldName, fieldType);
            } else if (kind == 'd') {
               handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'ö') {
               handle = lookup.findVirtual(declaringClass, methodName, methodType);
            } else if (kind == 'Ì') {
               handle = lookup.findStatic(declaringClass, methodName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
         }

         // Adds an ignored long parameter at the last position so the handle accepts the key the
         // site passes. Example: site type (int, long)String and a static method (int)String;
         // dropping long at index 1 yields (int, long)String.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         // The message names the member resolved so far, or " null " when resolution itself
         // failed.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   public static int verifyGuard() {
      // Returns 124 while guardValue is 0 and 0 otherwise.
      int guard = getGuard();
      return guard == 0 ? 124 : 0;
   }

   private static String linkStringAlt(int id, long key) {
      // Like linkString but caches its site in cell 3, so the two sites are built and relinked
      // independently; the result for an (id, key) pair comes from whatever target the site holds
      // at that moment.
      CallSiteLinkage linked;
      if ((linked = CallSiteLinkage.cells.get(3)) == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(3, (Object)null, e);
         }
      }

      try {
         // invokeExact needs the call's static type to be exactly (int, long)String, hence the
         // String cast and the int and long arguments.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   public static void setGuard(int value) {
      guardValue = value;
   }

   public static int getGuard() {
      return guardValue;
   }

   private static MethodType stringSiteType() {
      // (int, long) returning String, matching the id and key passed by linkString and
      // linkStringAlt.
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   static {
      // initCaches must run before any lookup; since guardValue starts at 0, verifyGuard returns
      // 124 here and guardValue becomes 116.
      initCaches();
      if (verifyGuard() != 0) {
         setGuard(116);
      }

   }

   private static String linkString(int id, long key) {
      // Lazily creates and caches in cell 0 a call site of type (int, long)String, then invokes
      // its current target; a LinkageError from building the site is cached and rethrown on every
      // later call, and any throwable from the target is rethrown unchanged through pass.
      CallSiteLinkage linked;
      if ((linked = CallSiteLinkage.cells.get(0)) == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError)null);
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(0, (Object)null, e);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle collectorHandle() {
      // Same pattern as bootstrapHandle, caching in cell 2 a static method of this class with
      // collectorType's shape.
      CallSiteLinkage linked;
      if ((linked = CallSiteLinkage.cells.get(2)) == null) {
         try {
            linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(TextLabel5.class, "", collectorType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(2, (Object)null, (LinkageError)CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(2, (Object)null, e);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType collectorType() {
      // (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, matching
      // bootstrapInvoke's parameters.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds one lazily computed value or the LinkageError raised computing it; cells 0 and 3 hold
    * the string call sites, 1 the bootstrap handle and 2 the collector handle.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps only the first stored result, so when threads race the later value
         // is dropped and each caller gets the stored one read back.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(cell);
      }

      Object get() {
         // A stored error is thrown on each access, so a failed link is not retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // Returns the cause if it is already a LinkageError; otherwise IllegalAccessError,
         // NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         // IncompatibleClassChangeError, with the original cause or, when there is none, the
         // exception itself as the new error's cause.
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

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Needs a bootstrap taking at least two parameters with a Lookup first; its result
            // passes through an identity handle of the class in arguments[2], which casts or
            // rejects it. Errors propagate unchanged and other throwables are wrapped in
            // BootstrapMethodError.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The result is accepted only if it is a CallSite whose target type equals
            // arguments[2], the requested MethodType; the ClassCastException or
            // WrongMethodTypeException thrown otherwise is wrapped in BootstrapMethodError by the
            // catch below.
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
   }
}
