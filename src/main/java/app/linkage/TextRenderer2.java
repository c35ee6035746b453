/*
 * Draws and measures text through a FontHandle built from an AWT font, restoring OpenGL texture
 * state around setup and drawing, and splits packed ARGB ints into 0–1 channel values. A static
 * linkage layer shares two five-slot tables: cache holds each slot's String until it is replaced
 * by the Class, Method or Field it resolves to, and decodedStrings holds the decoded text. A site
 * from bootstrapCallSite first runs bootstrap, which resolves a member from the call's trailing
 * long key, installs it as the site's target and finishes the call; later calls go straight to the
 * member.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Font;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TextRenderer2
{
   /**
    * Every draw and measure call goes through this handle, which owns glyph loading, size queries
    * and rendering.
    */
   private final FontHandle fontHandle;
   /**
    * Decoded text for each cache slot by the same index; null means the slot has not been decoded
    * yet.
    */
   private static final String[] decodedStrings;
   /**
    * A slot stays a String until resolveClass, resolveMethod or resolveField swaps in the resolved
    * object, which later lookups return directly.
    */
   private static final Object[] cache = new Object[5];
   static
   {
      decodedStrings = new String[5];
      // Runs after decodedStrings is created because it writes slot 1 of both tables.
      initTables();
   }
   /**
    * Half the font height of one measured string, set once in the constructor.
    */
   int lineHeight;
   private HashMap<String, Integer> widthCache = new HashMap<String, Integer>();
   
   /**
    * Runs on the first call through a site made by bootstrapCallSite. args holds that call's
    * arguments with the Long key last. The resolved handle is cast to the site type and installed
    * as the new target, and the current call is then finished by spreading args into the handle.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite callsite, String name, MethodType type, Object[] args) {
      try {
         final MethodHandle h = resolveHandle(lookup, callsite, name, type, (Long)args[args.length - 1]);
         callsite.setTarget(MethodHandles.explicitCastArguments(h, type));
         // Spreading the array lets one generic path invoke handles of any arity; any Throwable
         // leaves through rethrow unchanged.
         return h.asSpreader(Object[].class, args.length).invoke(args);
      }
      catch (Throwable ex) {
         throw rethrow(ex);
      }
   }
   
   // Decodes the table entry selected by the key in place and returns its index.
   private static int decodeEntry(final long n) {
      // The top 18 bits select the slot; every key passed in must yield 0 to 4, the length of both
      // tables, or the array access throws.
      final int n2 = (int)(n >>> 46);
      // A slot that is already decoded is returned without redoing the work.
      if (TextRenderer2.decodedStrings[n2] != null) {
         return n2;
      }
      final Object o = TextRenderer2.cache[n2];
      // A slot whose cache value is no longer a String has nothing left to decode.
      if (!(o instanceof String)) {
         return n2;
      }
      int n3 = 0;
      // Bits 42 to 47 form a 6-bit selector, 0 to 63, that picks an offset from the table below;
      // selector 63 takes the default.
      switch ((int)(n >>> 42 & 0x3FL)) {
         case 0: {
            n3 = 19;
            break;
         }
         case 1: {
            n3 = 13;
            break;
         }
         case 2: {
            n3 = 46;
            break;
         }
         case 3: {
            n3 = 58;
            break;
         }
         case 4: {
            n3 = 16;
            break;
         }
         case 5: {
            n3 = 35;
            break;
         }
         case 6: {
            n3 = 6;
            break;
         }
         case 7: {
            n3 = 10;
            break;
         }
         case 8: {
            n3 = 33;
            break;
         }
         case 9: {
            n3 = 8;
            break;
         }
         case 10: {
            n3 = 17;
            break;
         }
         case 11: {
            n3 = 1;
            break;
         }
         case 12: {
            n3 = 7;
            break;
         }
         case 13: {
            n3 = 62;
            break;
         }
         case 14: {
            n3 = 31;
            break;
         }
         case 15: {
            n3 = 56;
            break;
         }
         case 16: {
            n3 = 57;
            break;
         }
         case 17: {
            n3 = 38;
            break;
         }
         case 18: {
            n3 = 24;
            break;
         }
         case 19: {
            n3 = 22;
            break;
         }
         case 20: {
            n3 = 27;
            break;
         }
         case 21: {
            n3 = 39;
            break;
         }
         case 22: {
            n3 = 4;
            break;
         }
         case 23: {
            n3 = 3;
            break;
         }
         case 24: {
            n3 = 9;
            break;
         }
         case 25: {
            n3 = 37;
            break;
         }
         case 26: {
            n3 = 26;
            break;
         }
         case 27: {
            n3 = 63;
            break;
         }
         case 28: {
            n3 = 11;
            break;
         }
         case 29: {
            n3 = 49;
            break;
         }
         case 30: {
            n3 = 48;
            break;
         }
         case 31: {
            n3 = 36;
            break;
         }
         case 32: {
            n3 = 29;
            break;
         }
         case 33: {
            n3 = 12;
            break;
         }
         case 34: {
            n3 = 2;
            break;
         }
         case 35: {
            n3 = 44;
            break;
         }
         case 36: {
            n3 = 18;
            break;
         }
         case 37: {
            n3 = 59;
            break;
         }
         case 38: {
            n3 = 42;
            break;
         }
         case 39: {
            n3 = 61;
            break;
         }
         case 40: {
            n3 = 32;
            break;
         }
         case 41: {
            n3 = 15;
            break;
         }
         case 42: {
            n3 = 45;
            break;
         }
         case 43: {
            n3 = 43;
            break;
         }
         case 44: {
            n3 = 30;
            break;
         }
         case 45: {
            n3 = 0;
            break;
         }
         case 46: {
            n3 = 28;
            break;
         }
         case 47: {
            n3 = 21;
            break;
         }
         case 48: {
            n3 = 14;
            break;
         }
         case 49: {
            n3 = 53;
            break;
         }
         case 50: {
            n3 = 50;
            break;
         }
         case 51: {
            n3 = 34;
            break;
         }
         case 52: {
            n3 = 23;
            break;
         }
         case 53: {
            n3 = 41;
            break;
         }
         case 54: {
            n3 = 5;
            break;
         }
         case 55: {
            n3 = 40;
            break;
         }
         case 56: {
            n3 = 51;
            break;
         }
         case 57: {
            n3 = 25;
            break;
         }
         case 58: {
            n3 = 55;
            break;
         }
         case 59: {
            n3 = 52;
            break;
         }
         case 60: {
            n3 = 54;
            break;
         }
         case 61: {
            n3 = 60;
            break;
         }
         case 62: {
            n3 = 47;
            break;
         }
         default: {
            n3 = 20;
            break;
         }
      }
      final int b = n3;
      // The low 42 bits hold six 7-bit fields, most significant first, so i = 0 reads bits 35–41
      // and i = 5 reads bits 0–6. Each field has the offset subtracted and is wrapped back into
      // 0–127; for example, 5 with an offset of 19 gives −14 + 128 = 114.
      final int[] array = new int[6];
      for (int i = 0; i < 6; ++i) {
         int n4 = (int)(n >>> 7 * (5 - i) & 0x7FL) - b;
         if (n4 < 0) {
            n4 += 128;
         }
         array[i] = n4;
      }
      final char[] charArray = ((String)o).toCharArray();
      // Characters are XORed with the six values in turn, repeating every six characters; a zero
      // value ends the loop and leaves the rest of the string as it was.
      for (int j = 0; j < charArray.length; ++j) {
         final int n5 = array[j % array.length];
         if (n5 == 0) {
            break;
         }
         final char[] array2 = charArray;
         final int n6 = j;
         array2[n6] ^= (char)n5;
      }
      // Only decodedStrings changes here; the cache slot keeps its String, so the resolve methods
      // still treat the member as unresolved.
      TextRenderer2.decodedStrings[n2] = new String(charArray);
      return n2;
   }
   
   /**
    * Low byte of a packed ARGB int scaled to 0–1; for example, 0x000080 gives 128 / 255, about
    * 0.502. The division is done in float, then widened to double.
    */
   public static double blue(final int n) {
	      return (n & 0xFF) / 255.0f;
	   }
   
   /**
    * A slot still holding a String is loaded with Class.forName on its decoded name, and the Class
    * is stored back so later calls skip loading. Slot 1 starts as int.class and is returned
    * directly.
    */
   private static Class resolveClass(final long n) {
      Class cache = null;
      final int decodeEntry = decodeEntry(n);
      final Object cache2 = TextRenderer2.cache[decodeEntry];
      try {
         if (cache2 instanceof String) {
            cache = Class.forName(TextRenderer2.decodedStrings[decodeEntry]);
            TextRenderer2.cache[decodeEntry] = cache;
            return cache;
         }
      }
      catch (Exception ex) {
         // A failed load becomes a RuntimeException carrying only the original exception's text.
         throw new RuntimeException(ex.toString());
      }
      cache = (Class)cache2;
      return cache;
   }
   
   // The first character of the call site name selects field access or method invocation kind.
   private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final long n) {
      final char char1 = s.charAt(0);
      Method m = null;
      Field f = null;
      MethodHandle methodHandle;
      try {
         // These four codes take a Field from the key and build, in order, an instance getter, an
         // instance setter, a static getter or a static setter.
         if (char1 == 'G' || char1 == 'Þ' || char1 == 'Ô' || char1 == 'Ã') {
            f = resolveField(n);
            final Class declaringClass = f.getDeclaringClass();
            final String name = f.getName();
            final Class<?> type = f.getType();
            if (char1 == 'G') {
               methodHandle = lookup.findGetter(declaringClass, name, type);
            }
            else if (char1 == 'Þ') {
               methodHandle = lookup.findSetter(declaringClass, name, type);
            }
            else if (char1 == 'Ô') {
               methodHandle = lookup.findStaticGetter(declaringClass, name, type);
            }
            else {
               methodHandle = lookup.findStaticSetter(declaringClass, name, type);
            }
         }
         else {
            m = resolveMethod(n);
            final Class declaringClass2 = m.getDeclaringClass();
            final String name2 = m.getName();
            final MethodType methodType2 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            // M gives a virtual call, J a static one, and any other code a special call with the
            // declaring class as caller.
            if (char1 == 'M') {
               methodHandle = lookup.findVirtual(declaringClass2, name2, methodType2);
            }
            else if (char1 == 'J') {
               methodHandle = lookup.findStatic(declaringClass2, name2, methodType2);
            }
            else {
               methodHandle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
            }
         }
         // Adds an ignored long parameter at the site's last position, so the site can keep
         // passing its key. For example, a getter typed (Object)Object becomes (Object,
         // long)Object.
         return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
      }
      catch (Exception ex) {
         // The message holds the exception class, then the field or method found so far or " null
         // ", then the exception text.
         final StringBuilder sb = new StringBuilder();
         sb.append(ex.getClass().getName()).append(" : ").append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ").append(ex.toString());
         throw new RuntimeException(sb.toString());
      }
   }
   
   /**
    * Bits 8–15 as a 0–1 value; for example, 0x00FF00 gives 255 / 255 = 1.0.
    */
   public static double green(final int n) {
	      return (n >> 8 & 0xFF) / 255.0f;
	   }
   
   /**
    * Builds a site of the requested type whose first target is bootstrap, with lookup, site, name
    * and type fixed in front and the actual arguments gathered into one Object array.
    */
   private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
      final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
      try {
         mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapMethodHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType), methodType));
         return mutableCallSite;
      }
      catch (Exception cause) {
         throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), cause);
      }
   }
   
   /**
    * Saves the GL_TEXTURE_BINDING_2D value and calls GlState.bindTexture(0) while glyphs are
    * prepared, given a white solid fill and loaded, then binds the saved texture again. A
    * GridException from loading is rethrown as RuntimeException.
    */
   public TextRenderer2(final Font font) {
      final int glGetInteger = GL11.glGetInteger(32873);
      GlState.bindTexture(0);
      this.fontHandle = new FontHandle(font);
      this.fontHandle.prepareGlyphs();
      this.fontHandle.getEffects().add(new SolidColorFill(Color.WHITE));
      try {
         this.fontHandle.loadGlyphs();
      }
      catch (GridException ex) {
         throw new RuntimeException(ex);
      }
      // The line height is half the height FontHandle reports for a text that decodeText produces
      // from two fixed arguments.
      this.lineHeight = this.fontHandle.getHeight(decodeText(10112, 311307826956503L)) / 2;
      GlState.bindTexture(glGetInteger);
   }
   
   /**
    * Searches only fields declared directly on the class, matching the exact name and the
    * identical type; returns null when none match.
    */
   private static Field findField(final Class clazz, final String s, final Class clazz2) {
      for (final Field field : clazz.getDeclaredFields()) {
         if (field.getName().equals(s) && field.getType() == clazz2) {
            return field;
         }
      }
      return null;
   }
   
   /**
    * Matches declared methods by name, identical return type, parameter count n and each of the
    * first n array entries in order. Inherited methods are not seen, and null means no match.
    */
   private static Method findMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
      for (final Method method : clazz.getDeclaredMethods()) {
         if (method.getName().equals(s) && method.getReturnType() == clazz2) {
            final Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == n) {
               boolean b = true;
               for (int n2 = 0; b && n2 < n; ++n2) {
                  if (parameterTypes[n2] != array[n2]) {
                     b = false;
                  }
               }
               if (b) {
                  return method;
               }
            }
         }
      }
      return null;
   }
   
   /**
    * Tries the class itself, then each of its interfaces recursively, depth first in declaration
    * order, and returns the first match or null.
    */
   private static Method findMethodDeep(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
      final Method method = findMethod(clazz, s, clazz2, n, array);
      if (method != null) {
         return method;
      }
      final Class[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; ++i) {
            final Method method2 = findMethodDeep(interfaces[i], s, clazz2, n, array);
            if (method2 != null) {
               return method2;
            }
         }
      }
      return null;
   }
   
   /**
    * Returns its argument unchanged, so throw passThrough(ex) rethrows the same exception.
    */
   private static RuntimeException passThrough(final RuntimeException ex) {
      return ex;
   }
   
   // Sums per-character widths, skipping each section sign and the character after it.
   public int measureWidth(final String s) {
      if (s.contains("")) {
         final char[] charArray = s.toCharArray();
         int n = 0;
         for (int i = 0; i < charArray.length; ++i) {
            final char c = charArray[i];
            try {
               if (c == '§') {
                  // This increment plus the loop's own skips the character after the sign; a sign
                  // at the very end simply ends the loop.
                  ++i;
                  continue;
               }
            }
            catch (RuntimeException ex) {
               throw passThrough(ex);
            }
            n += this.fontHandle.getWidth(String.valueOf(c));
         }
         return n;
      }
      // Measures the whole string in one FontHandle call, with no section-sign handling.
      return this.fontHandle.getWidth(s);
   }
   
   /**
    * Bits 16–23 as a 0–1 value; the mask keeps the result non-negative.
    */
   public static double red(final int n) {
	      return (n >> 16 & 0xFF) / 255.0f;
	   }
   
   /**
    * Checks the class's own declared fields first, then its interfaces recursively, and returns
    * the first match.
    */
   private static Field findFieldDeep(final Class clazz, final String s, final Class clazz2) {
      final Field field = findField(clazz, s, clazz2);
      if (field != null) {
         return field;
      }
      final Class[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; ++i) {
            final Field field2 = findFieldDeep(interfaces[i], s, clazz2);
            if (field2 != null) {
               return field2;
            }
         }
      }
      return null;
   }
   
   /**
    * Passes coordinates and the Color2 straight to FontHandle, without the y shift, int truncation
    * or texture handling done in drawString.
    */
   public void drawTextAt(final String s, final float n, final float n2, final Color2 color2) {
      this.fontHandle.drawString(n, n2, s, color2);
   }
   
   /**
    * Top byte as a 0–1 value. Masking after the signed shift makes 0xFF000000, a negative int,
    * give 255 / 255 = 1.0.
    */
   public static double alpha(final int n) {
	      return (n >> 24 & 0xFF) / 255.0f;
	   }
   
   /**
    * Slots 0, 2, 3 and 4 start as Strings awaiting decoding. Slot 1 is already resolved to
    * int.class and has its decoded name set, so decodeEntry and resolveClass return it at once.
    */
   private static void initTables() {
      final Object[] cache = TextRenderer2.cache;
      final int n = 0;
      cache[n] = "";
      final Object[] cache2 = TextRenderer2.cache;
      final int n2 = 1;
      cache2[n2] = Integer.TYPE;
      TextRenderer2.decodedStrings[n2] = "java/lang/Integer";
      TextRenderer2.cache[2] = "";
      TextRenderer2.cache[3] = "";
      TextRenderer2.cache[4] = "";
   }
   
   /**
    * Returns FontHandle.getHeight for the string, computed once per distinct string and afterwards
    * served from widthCache.
    */
   public int cachedWidth(final String s) {
      final Integer n = this.widthCache.get(s);
      try {
         if (n != null) {
            return n;
         }
      }
      catch (RuntimeException ex) {
         throw passThrough(ex);
      }
      final int a = this.fontHandle.getHeight(s);
      this.widthCache.put(s, a);
      return a;
   }
   
   /**
    * Turns a key into a Method and caches it in the slot. The decoded text is split on character
    * code 8: a base-36 owner-class key, the method name, then base-36 class keys for each
    * parameter and lastly the return type, each ending in a separator. For example, owner, name,
    * P, R gives one parameter P and return type R.
    */
   private static Method resolveMethod(final long n) {
      final int decodeEntry = decodeEntry(n);
      final Object o = TextRenderer2.cache[decodeEntry];
      if (o instanceof String) {
         final String str = TextRenderer2.decodedStrings[decodeEntry];
         int n2 = str.indexOf(8);
         final Class class1 = resolveClass(Long.parseLong(str.substring(0, n2), 36));
         final int n3 = ++n2;
         n2 = str.indexOf(8, n3);
         final String substring = str.substring(n3, n2);
         // Counts the separators after the one that ends the name; that count equals the number of
         // type tokens, parameters plus return type.
         int n4 = -1;
         int n5 = n2;
         do {
            ++n4;
            ++n5;
         } while ((n5 = str.indexOf(8, n5)) > -1);
         final Class[] array = new Class[n4 - 1];
         // The last entry in the descriptor is the return type.
         Class clazz2 = null;
         int n6 = n2 + 1;
         for (int i = 0; i < n4; ++i) {
            final int n7 = str.indexOf(8, n6);
            clazz2 = resolveClass(Long.parseLong(str.substring(n6, n7), 36));
            if (i < array.length) {
               array[i] = clazz2;
            }
            n6 = n7 + 1;
         }
         Class<?> clazz = class1;
         // First pass walks the owner and its superclasses up to java.lang.Object, checking only
         // each class's declared methods.
         while (true) {
            final Method method = findMethod(clazz, substring, clazz2, array.length, array);
            if (method != null) {
               TextRenderer2.cache[decodeEntry] = method;
               return method;
            }
            if (clazz.getName().equals("java.lang.Object")) {
               break;
            }
            if ((clazz = (Class<?>)clazz.getSuperclass()) != null) {
               continue;
            }
            resolveClass(227692429745786L);
            break;
         }
         // Second pass searches all interfaces of the owner and then of each superclass deeply.
         // Reaching java.lang.Object with no match throws with the full signature.
         Class<?> c = class1;
         while (true) {
            final Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for (int j = 0; j < interfaces.length; ++j) {
                  final Method method2 = findMethodDeep(interfaces[j], substring, clazz2, array.length, array);
                  if (method2 != null) {
                     TextRenderer2.cache[decodeEntry] = method2;
                     return method2;
                  }
               }
            }
            if (c.getName().equals("java.lang.Object")) {
               final StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ").append(class1.getName()).append(' ').append(clazz2.getName()).append(' ').append(substring).append('(');
               for (int k = 0; k < array.length; ++k) {
                  sb.append(array[k].getName());
                  if (k + 1 < array.length) {
                     sb.append(", ");
                  }
               }
               sb.append(')');
               throw new RuntimeException(sb.toString());
            }
            // A null superclass makes the walk continue from the class resolved by a fixed key.
            if ((c = (Class<?>)c.getSuperclass()) == null) {
               c = (Class<?>)resolveClass(227692429745786L);
            }
         }
      }
      return (Method)o;
   }
   
   /**
    * Drops the character at index n; for example, ("abc", 1) gives "ac". n must be 0 to length −
    * 1, or substring throws.
    */
   public static String removeCharAt(final String s, final int n) {
      return s.substring(0, n) + s.substring(n + 1);
   }
   
   /**
    * Draws at the truncated x and at y − 1 through renderString. It then calls
    * GlState.enableTexture2D or disableTexture2D to match whether GL_TEXTURE_2D was on before, and
    * returns x unchanged. A null string returns 0 with no GL calls.
    */
   public float drawString(final String s, final float n, final float n2, final int n3) {
      try {
         if (s == null) {
            return 0.0f;
         }
      }
      catch (RuntimeException ex) {
         throw passThrough(ex);
      }
      final boolean glIsEnabled = GL11.glIsEnabled(3553);
      final float n4 = n2 - 1.0f;
      try {
         this.fontHandle.renderString((int)n, (int)n4, s, new Color2(n3));
         if (glIsEnabled) {
            GlState.enableTexture2D();
            return n;
         }
      }
      catch (RuntimeException ex2) {
         throw passThrough(ex2);
      }
      GlState.disableTexture2D();
      return n;
   }
   
   /**
    * The decoded text holds an owner-class key, the field name and a type-class key, separated by
    * character code 8 with nothing trailing. The found Field replaces the String in its slot.
    */
   private static Field resolveField(final long n) {
      final int decodeEntry = decodeEntry(n);
      final Object o = TextRenderer2.cache[decodeEntry];
      if (o instanceof String) {
         final String str = TextRenderer2.decodedStrings[decodeEntry];
         int n2 = str.indexOf(8);
         final Class class1 = resolveClass(Long.parseLong(str.substring(0, n2), 36));
         final int n3 = ++n2;
         n2 = str.indexOf(8, n3);
         final String substring = str.substring(n3, n2);
         final int n4 = n2 + 1;
         final Class class2 = resolveClass(Long.parseLong(str.substring(n4), 36));
         Class<?> clazz = class1;
         // Each class in the chain is checked for a declared field, then its interfaces deeply,
         // before moving on to its superclass. At java.lang.Object, a failed search throws, naming
         // owner, type and field.
         while (true) {
            final Field field = findField(clazz, substring, class2);
            if (field != null) {
               TextRenderer2.cache[decodeEntry] = field;
               return field;
            }
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; ++i) {
                  final Field field2 = findFieldDeep(interfaces[i], substring, class2);
                  if (field2 != null) {
                     TextRenderer2.cache[decodeEntry] = field2;
                     return field2;
                  }
               }
            }
            if (clazz.getName().equals("java.lang.Object")) {
               final StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(class1.getName()).append(' ').append(class2.getName()).append(' ').append(substring);
               throw new RuntimeException(sb.toString());
            }
            if ((clazz = (Class<?>)clazz.getSuperclass()) != null) {
               continue;
            }
            clazz = (Class<?>)resolveClass(227692429745786L);
         }
      }
      return (Field)o;
   }
   
   /**
    * Measures a single character through measureWidth, so the same section-sign handling applies.
    */
   public int charWidth(final char c) {
      return this.measureWidth(Character.toString(c));
   }
   
   /**
    * The ints widen to float and drawString truncates them back, so positions are unchanged.
    */
   public float drawStringAt(final String s, final int n, final int n2, final int n3) {
      return this.drawString(s, (float)n, (float)n2, n3);
   }
   
   /**
    * The unchecked generic cast lets any Throwable, checked ones included, escape without being
    * declared; the method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
      throw (T)t;
   }
   
   /**
    * Lazily looks up the static method of this class with the bootstrapType shape and keeps it in
    * cell 0. A lookup failure is stored as a LinkageError and thrown by get on this call and every
    * later one.
    */
   private static MethodHandle bootstrapMethodHandle() {
      CallSiteLinkage crefStack = CallSiteLinkage.cells.get(0);
      if (crefStack == null) {
         try {
            crefStack = CallSiteLinkage.keep(0, MethodHandles.lookup().findStatic(TextRenderer2.class, "", bootstrapType()), null);
         }
         catch (ReflectiveOperationException exception) {
            crefStack = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(exception));
         }
         catch (LinkageError invokeBinding) {
            crefStack = CallSiteLinkage.keep(0, null, invokeBinding);
         }
      }
      return (MethodHandle)crefStack.get();
   }
   
   private static MethodType bootstrapType() {
      final Class<?>[] parameterTypes = new Class<?>[5];
      parameterTypes[0] = MethodHandles.Lookup.class;
      parameterTypes[1] = MutableCallSite.class;
      parameterTypes[2] = String.class;
      parameterTypes[3] = MethodType.class;
      parameterTypes[4] = Object[].class;
      return MethodType.methodType(Object.class, parameterTypes);
   }
   
   /**
    * Lazily builds a CallSite in cell 1 by calling the handle from cell 2 with this class's lookup
    * and decodeTextType, then invokes the site's target with exactly (int, long). invokeExact
    * needs that exact type, which site has already checked.
    */
   private static String decodeText(final int n, final long n2) {
      CallSiteLinkage linkedValue = CallSiteLinkage.cells.get(1);
      if (linkedValue == null) {
         try {
            linkedValue = CallSiteLinkage.keep(1, CallSiteLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decodeTextType()), null);
         }
         catch (LinkageError invokeBinding) {
            linkedValue = CallSiteLinkage.keep(1, null, invokeBinding);
         }
      }
      try {
         return (String)((CallSite)linkedValue.get()).getTarget().invokeExact(n, n2);
      }
      catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }
   
   /**
    * Same lazy caching as bootstrapMethodHandle, in cell 2, for the (Lookup, String,
    * MethodType)CallSite shape.
    */
   private static MethodHandle callSiteBootstrapHandle() {
      CallSiteLinkage crefStack = CallSiteLinkage.cells.get(2);
      if (crefStack == null) {
         try {
            crefStack = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(TextRenderer2.class, "", callSiteBootstrapType()), null);
         }
         catch (ReflectiveOperationException exception) {
            crefStack = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(exception));
         }
         catch (LinkageError invokeBinding) {
            crefStack = CallSiteLinkage.keep(2, null, invokeBinding);
         }
      }
      return (MethodHandle)crefStack.get();
   }
   
   private static MethodType callSiteBootstrapType() {
      final Class<?>[] parameterTypes = new Class<?>[3];
      parameterTypes[0] = MethodHandles.Lookup.class;
      parameterTypes[1] = String.class;
      parameterTypes[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, parameterTypes);
   }
   
   private static MethodType decodeTextType() {
      final Class<?>[] parameterTypes = new Class<?>[2];
      parameterTypes[0] = Integer.TYPE;
      parameterTypes[1] = Long.TYPE;
      return MethodType.methodType(String.class, parameterTypes);
   }
   
   /**
    * Holds either a linked value or the LinkageError from trying to link it, stored once per cell
    * so every later use sees the same outcome.
    */
   private static final class CallSiteLinkage
   {
      /**
       * Cell 0 holds the five-argument bootstrap handle, cell 1 decodeText's call site, and cell 2
       * the three-argument handle.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells;
      final Object value;
      final LinkageError error;
      
      static {
         cells = new AtomicReferenceArray<CallSiteLinkage>(3);
      }
      
      CallSiteLinkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }
      
      static CallSiteLinkage keep(final int n, final Object o, final LinkageError linkageError) {
         // compareAndSet keeps only the first record written to a cell; a thread that loses the
         // race gets the winner's record back, so all callers share one result.
         CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, linkageError));
         return CallSiteLinkage.cells.get(n);
      }
      
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }
      
      static Object site(final MethodHandle methodHandle, final Object... array) {
         try {
            final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
            // The result must be a CallSite whose target type equals the MethodType passed as the
            // third argument. Otherwise ClassCastException or WrongMethodTypeException is thrown,
            // and the catch below wraps it in BootstrapMethodError.
            if (!(invokeWithArguments instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
               throw new WrongMethodTypeException();
            }
            return invokeWithArguments;
         }
         catch (Error error) {
            throw error;
         }
         catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }
      
      /**
       * Calls a bootstrap that takes at least two parameters, the first a Lookup, and converts its
       * result to the class given as the third argument, throwing if it cannot.
       */
      static Object constant(final MethodHandle methodHandle, final Object... array) {
         try {
            if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
         }
         catch (Error error) {
            throw error;
         }
         catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }
      
      /**
       * An existing LinkageError cause is returned as is. Otherwise the exception type chooses
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
       * IncompatibleClassChangeError, with the underlying cause, or the exception itself,
       * attached.
       */
      static LinkageError failure(final ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
         }
         LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
         if (ex instanceof IllegalAccessException) {
            linkageError = new IllegalAccessError(ex.getMessage());
         }
         if (ex instanceof NoSuchMethodException) {
            linkageError = new NoSuchMethodError(ex.getMessage());
         }
         if (ex instanceof NoSuchFieldException) {
            linkageError = new NoSuchFieldError(ex.getMessage());
         }
         linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
         return linkageError;
      }
      
      static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
         throw (T)t;
      }
   }
}
