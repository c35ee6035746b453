/*
 * Draws a small HUD element comparing two integers: a boxed signed difference, a label, the two
 * values with a separator, and a track whose filled segment grows from the center toward the
 * leading side in proportion to the difference over the sum. Values arrive through two setters and
 * are drawn by drawBar when the element is shown or refreshed. Display text comes from
 * decodeString methods, each of which links its own call site lazily and caches it in the atomic
 * cell array owned by CallSiteLinker. A second group of static helpers decodes per-slot entries in
 * names and cache and resolves them into classes, fields and methods by walking superclasses and
 * interfaces. createCallSite and invokeBootstrap use these helpers to relink a mutable call site
 * to a direct method handle on its first call.
 */
package hud;

import app.linkage.*;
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

public class ComparisonBar extends Element2 {
  /**
   * Per-slot text decoded by prepareSlot; an entry stays null until its slot is first prepared,
   * except slot 1, which initNames fills directly.
   */
  private static final String[] names = new String[5];
  /**
   * Per-slot state shared by the resolvers: a String means not yet resolved, and resolveClass,
   * resolveField or resolveMethod overwrite it with the Class, Field or Method found, so later
   * lookups return it directly.
   */
  private static final Object[] cache = new Object[5];
  /**
   * Left side of the comparison; drawBar treats left as leading when this is the larger value and
   * colors that case positive.
   */
  private int leftValue;
  private int rightValue;
  
  static {
    // Must run before any resolver touches a slot, because prepareSlot and the resolvers read the
    // cache entries that initNames seeds.
    initNames();
  }
  
  public ComparisonBar(String paramString) {
    super(paramString);
  }
  
  @Override
  public double getPreferredWidth() {
    return 20.0D;
  }
  
  @Override
  public double getPreferredHeight() {
    return 30.0D;
  }
  
  @Override
  public void onEvent(Event paramEvent) {}
  
  @Override
  public void onShow() {
    // Draws at once with whatever values were last set; for a fresh element both are zero, which
    // takes the zero-sum branch of drawBar.
    drawBar();
  }
  
  @Override
  public void onHide() {}
  
  @Override
  public void onRefresh() {
    // Refresh is where values passed to the setters become visible, since the setters themselves
    // do not draw.
    drawBar();
  }
  
  @Override
  public void onReset() {}
  
  public void setLeftValue(int paramInt) {
    // Stores only; no redraw happens until onShow or onRefresh calls drawBar.
    this.leftValue = paramInt;
  }
  
  public void setRightValue(int paramInt) {
    this.rightValue = paramInt;
  }
  
  /**
   * Draws in layers at fixed offsets from getDeltaX and getDeltaY: the boxed difference and label
   * on the text row at y + 7, the value pair right-aligned on the same row, the track at y + 22.5,
   * then markers on the track. Horizontal extents past the box are taken from getHeight().
   */
  private void drawBar() {
    TextRenderer textRenderer = getTextRenderer(0.85D);
    // i is the signed difference left minus right and j its magnitude; e.g. left 7, right 12 gives
    // i = -5, j = 5, bool1 true and bool2 false.
    int i = this.leftValue - this.rightValue;
    int j = Math.abs(i);
    boolean bool1 = (i < 0) ? true : false;
    boolean bool2 = (i > 0) ? true : false;
    // The prefix is chosen by sign: one decoded string when left leads, another when right leads,
    // and none on a tie, so a tie shows just the number 0.
    String str1 = bool2 ? decodeString0(1257, 286152823608140L) : (bool1 ? decodeString1(1258, 286152823608140L) : "");
    String str2 = str1 + j;
    // Box width is the text width plus 5 of padding, floored at 10, so even a one-character text
    // gets a box at least 10 wide.
    double d1 = textRenderer.getCachedStringWidth(str2) + 5.0D;
    if (d1 < 10.0D)
      d1 = 10.0D; 
    RenderUtils.drawRectOutlineDefault(getDeltaX() + 5.0D, getDeltaY() + 5.0D, d1, 10.0D, Palette.BORDER);
    double d2 = getDeltaY() + 5.0D + 2.0D;
    // Text is centered on the box midpoint and colored positive, negative or plain by the same
    // sign test that picked the prefix.
    double d3 = getDeltaX() + 5.0D + d1 / 2.0D;
    textRenderer.drawCenteredString(str2, d3, d2, bool2 ? Palette.POSITIVE : (bool1 ? Palette.NEGATIVE : Palette.TEXT));
    // The label starts 5 units past the box's right edge, at x + 5 + d1 + 5.
    textRenderer.drawStringPacked(getLabel(), getDeltaX() + 10.0D + d1, d2, Palette.TEXT);
    // Values of 9 or less, negatives included, get a decoded prefix before the number; 10 and
    // above are printed as they are.
    String str4 = (this.leftValue > 9) ? ("" + this.leftValue) : (decodeString2(1259, 286152823608140L) + this.leftValue);
    String str5 = (this.rightValue > 9) ? ("" + this.rightValue) : (decodeString3(1260, 286152823608140L) + this.rightValue);
    double d4 = textRenderer.getCachedStringWidth(str4);
    double d5 = textRenderer.getCachedStringWidth(str5);
    // Width of the separator text, needed to place the left value to its left.
    double d6 = textRenderer.getCachedStringWidth(decodeString4(1261, 286152823608140L));
    // right-aligned: right value, separator, then left value
    double d7 = getDeltaX() + getHeight() - 5.0D - d5;
    // Gaps are 5 units: the right value ends at x + getHeight() - 5, the separator sits 5 before
    // it, and the left value 5 before the separator, which is why its x subtracts 10 plus both
    // widths.
    textRenderer.drawStringPacked(str5, d7, d2, Palette.MUTED_TEXT);
    textRenderer.drawStringPacked(decodeString5(1262, 286152823608140L), d7 - 5.0D - d6, d2, Palette.MUTED_TEXT);
    textRenderer.drawStringPacked(str4, d7 - 10.0D - d6 - d4, d2, Palette.TEXT);
    // Track centerline; the 1-unit-tall rectangles below start half a unit above it so they
    // straddle the line.
    double d8 = getDeltaY() + 22.5D;
    // Full border-colored track from x + 5 to x + getHeight() - 5, drawn first so the filled
    // segment lies over it.
    RenderUtils.drawFilledRectFloat(getDeltaX() + 5.0D, d8 - 0.5D, getHeight() - 10.0D, 1.0D, Palette.BORDER);
    int k = this.leftValue + this.rightValue;
    // A zero sum draws only the center marker and returns, which also keeps d10 below from
    // dividing by zero.
    if (k == 0) {
      RenderUtils.drawTextDouble(decodeString6(1263, 286152823608140L), getDeltaX() + getHeight() / 2.0D, d8, 20.0D, 20.0D, Color.WHITE);
      return;
    } 
    // Fraction of the half track to fill: e.g. left 30, right 10 gives 20 / 40 = 0.5.
    double d10 = (double) j / k;
    double d11 = 0.0D;
    // half = getHeight() / 2 - 11 is the usable half length, leaving 5 at the outer end and 6 on
    // each side of the center. Left leading moves d11 left from x + 5 + half by half * d10; right
    // leading moves it right from x + 5 + half + 12, the mirrored start past the center.
    if (this.leftValue >= this.rightValue) {
      d11 = getDeltaX() + 5.0D + (getHeight() / 2.0D - 5.0D - 6.0D) - (getHeight() / 2.0D - 5.0D - 6.0D) * d10;
    } else {
      d11 = getDeltaX() + 5.0D + (getHeight() / 2.0D - 5.0D - 6.0D) + 6.0D * 2.0D + (getHeight() / 2.0D - 5.0D - 6.0D) * d10;
    } 
    // The filled segment always runs between the center x + getHeight() / 2 and d11. With
    // getHeight() 100, left 30, right 10: half 39, d11 = x + 44 - 19.5 = x + 24.5, so a positive
    // bar 25.5 wide lies left of center. Equal nonzero values give d10 = 0 and still take the left
    // branch, drawing a 6-wide segment from x + 44.
    if (this.leftValue >= this.rightValue) {
      RenderUtils.drawFilledRectFloat(d11, d8 - 0.5D, getDeltaX() + getHeight() / 2.0D - d11, 1.0D, Palette.POSITIVE);
    } else {
      RenderUtils.drawFilledRectFloat(getDeltaX() + getHeight() / 2.0D, d8 - 0.5D, d11 - getDeltaX() - getHeight() / 2.0D, 1.0D, Palette.NEGATIVE);
    } 
    // The center marker's text depends on which side leads; the second marker sits at d11, the end
    // of the filled segment.
    RenderUtils.drawTextDouble((this.leftValue >= this.rightValue) ? decodeString7(1264, 286152823608140L) : decodeString8(1265, 286152823608140L), getDeltaX() + getHeight() / 2.0D, d8, 20.0D, 20.0D, Color.WHITE);
    RenderUtils.drawTextDouble((this.leftValue >= this.rightValue) ? decodeString9(1266, 286152823608140L) : decodeString10(1267, 286152823608140L), d11, d8, 20.0D, 20.0D, Color.WHITE);
  }
  
  /**
   * Turns a slot key into a Class: prepareSlot decodes the slot's name, Class.forName loads it on
   * first use, and the Class replaces the String in cache. A slot already holding a Class, such as
   * slot 1 seeded with int.class, is returned without loading. Load failures surface as a
   * RuntimeException carrying only the original exception's text.
   */
  private static Class resolveClass(long paramLong) {
    int i = prepareSlot(paramLong);
    Object object = cache[i];
    try {
      if (object instanceof String)
        cache[i] = object = Class.forName(names[i]); 
    } catch (Exception exception) {
      throw new RuntimeException(exception.toString());
    } 
    return (Class)object;
  }
  
  /**
   * A field entry holds three parts separated by '\b': the owner class key in base 36, the field
   * name, and the field type's class key in base 36, each key resolved through resolveClass. A
   * match needs both the name and the exact type.
   */
  private static Field resolveField(long paramLong) {
    int i = prepareSlot(paramLong);
    Object object = cache[i];
    if (object instanceof String) {
      String str = names[i];
      int j = str.indexOf('\b');
      Class<?> class_ = resolveClass(Long.parseLong(str.substring(0, j), 36));
      int k = ++j;
      j = str.indexOf('\b', k);
      String str1 = str.substring(k, j);
      k = ++j;
      Class<?> class_1 = resolveClass(Long.parseLong(str.substring(k), 36));
      Class<?> class_2 = class_;
      // Per class the order is its own declared fields, then its interfaces depth first, then its
      // superclass. Reaching java.lang.Object without a match throws; a type with no superclass,
      // such as an interface, continues from the class for the fixed key.
      while (true) {
        Field field = findDeclaredField(class_2, str1, class_1);
        if (field != null) {
          // Caching the Field means the entry string is parsed only once per slot.
          cache[i] = field;
          return field;
        } 
        Class[] arrayOfClass = class_2.getInterfaces();
        if (arrayOfClass != null)
          for (byte b = 0; b < arrayOfClass.length; b++) {
            field = findFieldInHierarchy(arrayOfClass[b], str1, class_1);
            if (field != null) {
              cache[i] = field;
              return field;
            } 
          }  
        if (class_2.getName().equals("java.lang.Object"))
          throw new RuntimeException((new StringBuffer()).append("NoSuchFieldException in ").append(class_.getName()).append(' ').append(class_1.getName()).append(' ').append(str1).toString()); 
        else if ((class_2 = class_2.getSuperclass()) == null)
          class_2 = resolveClass(267680975567118L); 
      } 
    } 
    return (Field)object;
  }
  
  /**
   * A method entry holds the owner class key, the name, then parameter type keys followed by the
   * return type key, each ending in '\b' and each key in base 36.
   */
  private static Method resolveMethod(long paramLong) {
    int i = prepareSlot(paramLong);
    Object object = cache[i];
    if (object instanceof String) {
      String str = names[i];
      int k = str.indexOf('\b');
      Class<?> class_ = resolveClass(Long.parseLong(str.substring(0, k), 36));
      int i1 = ++k;
      k = str.indexOf('\b', i1);
      String str1 = str.substring(i1, k);
      // b counts the separators after the name, one per type key; e.g. owner, name and keys P1,
      // P2, R each followed by '\b' give b = 3, so two parameter types with R as the return type.
      byte b = -1;
      int i2 = k;
      do {
        b++;
        i2++;
      } while ((i2 = str.indexOf('\b', i2)) > -1);
      Class[] arrayOfClass = new Class[b - 1];
      Class<?> class_1 = null;
      int i3 = ++k;
      // Every key is resolved, but only the first b - 1 are stored as parameters; class_1 ends as
      // the last one, the return type.
      for (byte b1 = 0; b1 < b; b1++) {
        i1 = str.indexOf('\b', i3);
        class_1 = resolveClass(Long.parseLong(str.substring(i3, i1), 36));
        if (b1 < arrayOfClass.length)
          arrayOfClass[b1] = class_1; 
        i3 = ++i1;
      } 
      // The first pass checks only declared methods up the superclass chain, so a class method
      // wins over an interface method with the same signature.
      Class<?> class_2 = class_;
      while (true) {
        Method method = findDeclaredMethod(class_2, str1, class_1, arrayOfClass.length, arrayOfClass);
        if (method != null) {
          cache[i] = method;
          return method;
        } 
        if (class_2.getName().equals("java.lang.Object"))
          break; 
        if ((class_2 = class_2.getSuperclass()) == null) {
          resolveClass(267680975567118L);
          break;
        } 
      } 
      // The second pass restarts at the owner and, for each class in the chain, searches its
      // interfaces depth first through findMethodInHierarchy.
      class_2 = class_;
      while (true) {
        Class[] arrayOfClass1;
        if ((arrayOfClass1 = class_2.getInterfaces()) != null)
          for (byte b1 = 0; b1 < arrayOfClass1.length; b1++) {
            Method method = findMethodInHierarchy(arrayOfClass1[b1], str1, class_1, arrayOfClass.length, arrayOfClass);
            if (method != null) {
              cache[i] = method;
              return method;
            } 
          }  
        if (class_2.getName().equals("java.lang.Object"))
          break; 
        if ((class_2 = class_2.getSuperclass()) == null)
          class_2 = resolveClass(267680975567118L); 
      } 
      // No match in either pass: the message lists owner, return type, name and the
      // comma-separated parameter types.
      StringBuffer stringBuffer = new StringBuffer();
      stringBuffer.append("NoSuchMethodException in ").append(class_.getName()).append(' ').append(class_1.getName()).append(' ').append(str1).append('(');
      byte b2 = 0;
      while (b2 < arrayOfClass.length) {
        stringBuffer.append(arrayOfClass[b2].getName());
        if (++b2 < arrayOfClass.length)
          stringBuffer.append(", "); 
      } 
      stringBuffer.append(')');
      throw new RuntimeException(stringBuffer.toString());
    } 
    return (Method)object;
  }
  
  /**
   * Depth first over an interface's own declarations and then its superinterfaces, returning the
   * first match; an interface reachable by two paths may be searched twice.
   */
  private static Method findMethodInHierarchy(Class<?> paramClass, String paramString, Class<?> paramClass1, int paramInt, Class[] paramArrayOfClass) {
    Method method = findDeclaredMethod(paramClass, paramString, paramClass1, paramInt, paramArrayOfClass);
    if (method != null)
      return method; 
    Class[] arrayOfClass;
    if ((arrayOfClass = paramClass.getInterfaces()) != null)
      for (byte b = 0; b < arrayOfClass.length; b++) {
        method = findMethodInHierarchy(arrayOfClass[b], paramString, paramClass1, paramInt, paramArrayOfClass);
        if (method != null)
          return method; 
      }  
    return null;
  }
  
  /**
   * Matches only when the name, the return type and every parameter type are the identical Class
   * objects, so subtypes never match; the first hit in getDeclaredMethods order wins. paramInt is
   * the expected parameter count, passed as the array's length by both callers.
   */
  private static Method findDeclaredMethod(Class<?> paramClass, String paramString, Class<?> paramClass1, int paramInt, Class[] paramArrayOfClass) {
    for (Method method : paramClass.getDeclaredMethods()) {
      if (method.getName().equals(paramString) && method.getReturnType() == paramClass1) {
        Class[] arrayOfClass;
        if ((arrayOfClass = method.getParameterTypes()).length == paramInt) {
          boolean bool = true;
          for (byte b = 0; b < paramInt; b++) {
            if (arrayOfClass[b] != paramArrayOfClass[b]) {
              bool = false;
              break;
            } 
          } 
          if (bool)
            return method; 
        } 
      } 
    } 
    return null;
  }
  
  /**
   * Field counterpart of findMethodInHierarchy: own declarations first, then superinterfaces depth
   * first.
   */
  private static Field findFieldInHierarchy(Class<?> paramClass, String paramString, Class<?> paramClass1) {
    Field field = findDeclaredField(paramClass, paramString, paramClass1);
    if (field != null)
      return field; 
    Class[] arrayOfClass;
    if ((arrayOfClass = paramClass.getInterfaces()) != null)
      for (byte b = 0; b < arrayOfClass.length; b++) {
        field = findFieldInHierarchy(arrayOfClass[b], paramString, paramClass1);
        if (field != null)
          return field; 
      }  
    return null;
  }
  
  /**
   * Name and exact type must both match; the first such declared field is returned, otherwise
   * null.
   */
  private static Field findDeclaredField(Class<?> paramClass, String paramString, Class<?> paramClass1) {
    for (Field field : paramClass.getDeclaredFields()) {
      if (field.getName().equals(paramString) && field.getType() == paramClass1)
        return field; 
    } 
    return null;
  }
  
  /**
   * Seeds the five slots: slot 1 is pre-resolved to int.class with its name already set, so
   * prepareSlot skips it; the other slots start as String entries in cache with null names,
   * marking them as not yet decoded.
   */
  private static void initNames() {
    cache[0] = "";
    cache[1] = int.class;
    names[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }
  
  // Decodes the packed entry for the slot encoded in the key, once per slot.
  private static int prepareSlot(long paramLong) {
    // The key's top 18 bits give the slot index, so each resolver call carries its slot inside the
    // long.
    int i = (int)(paramLong >>> 46L);
    if (names[i] != null)
      return i; 
    Object object = cache[i];
    if (!(object instanceof String))
      return i; 
    int j;
    // Six bits from position 42 pick an offset through a fixed table; the default case covers the
    // remaining value, 63.
    switch ((int)(paramLong >>> 42L & 63L)) {
      case 0:
        j = 10;
        break;
      case 1:
        j = 9;
        break;
      case 2:
        j = 49;
        break;
      case 3:
        j = 16;
        break;
      case 4:
        j = 41;
        break;
      case 5:
        j = 5;
        break;
      case 6:
        j = 8;
        break;
      case 7:
        j = 63;
        break;
      case 8:
        j = 18;
        break;
      case 9:
        j = 33;
        break;
      case 10:
        j = 52;
        break;
      case 11:
        j = 40;
        break;
      case 12:
        j = 29;
        break;
      case 13:
        j = 22;
        break;
      case 14:
        j = 7;
        break;
      case 15:
        j = 34;
        break;
      case 16:
        j = 14;
        break;
      case 17:
        j = 55;
        break;
      case 18:
        j = 2;
        break;
      case 19:
        j = 13;
        break;
      case 20:
        j = 53;
        break;
      case 21:
        j = 27;
        break;
      case 22:
        j = 61;
        break;
      case 23:
        j = 3;
        break;
      case 24:
        j = 20;
        break;
      case 25:
        j = 11;
        break;
      case 26:
        j = 21;
        break;
      case 27:
        j = 17;
        break;
      case 28:
        j = 44;
        break;
      case 29:
        j = 19;
        break;
      case 30:
        j = 45;
        break;
      case 31:
        j = 31;
        break;
      case 32:
        j = 36;
        break;
      case 33:
        j = 58;
        break;
      case 34:
        j = 46;
        break;
      case 35:
        j = 30;
        break;
      case 36:
        j = 42;
        break;
      case 37:
        j = 32;
        break;
      case 38:
        j = 43;
        break;
      case 39:
        j = 39;
        break;
      case 40:
        j = 48;
        break;
      case 41:
        j = 15;
        break;
      case 42:
        j = 35;
        break;
      case 43:
        j = 54;
        break;
      case 44:
        j = 38;
        break;
      case 45:
        j = 6;
        break;
      case 46:
        j = 59;
        break;
      case 47:
        j = 57;
        break;
      case 48:
        j = 24;
        break;
      case 49:
        j = 4;
        break;
      case 50:
        j = 62;
        break;
      case 51:
        j = 47;
        break;
      case 52:
        j = 25;
        break;
      case 53:
        j = 12;
        break;
      case 54:
        j = 28;
        break;
      case 55:
        j = 60;
        break;
      case 56:
        j = 1;
        break;
      case 57:
        j = 0;
        break;
      case 58:
        j = 56;
        break;
      case 59:
        j = 23;
        break;
      case 60:
        j = 50;
        break;
      case 61:
        j = 37;
        break;
      case 62:
        j = 51;
        break;
      default:
        j = 26;
        break;
    } 
    int b1 = j;
    int[] arrayOfInt = new int[6];
    // Six 7-bit groups from the low 42 bits, highest first, each minus the offset and wrapped into
    // 0..127; e.g. a group of 3 with offset 10 gives 121.
    for (byte b2 = 0; b2 < 6; b2++) {
      int k = (int)(paramLong >>> (5 - b2) * 7L & 127L) - b1;
      if (k < 0)
        k += 128; 
      arrayOfInt[b2] = k;
    } 
    char[] arrayOfChar = ((String)object).toCharArray();
    // Characters are XORed with the six values in turn, and the first zero value ends the loop,
    // leaving later characters as they were.
    for (int b3 = 0; b3 < arrayOfChar.length; b3++) {
      int k = arrayOfInt[b3 % arrayOfInt.length];
      if (k == 0)
        break; 
      arrayOfChar[b3] = (char)(arrayOfChar[b3] ^ k);
    } 
    // Storing the result in names makes later calls return at the first check.
    names[i] = new String(arrayOfChar);
    return i;
  }
  
  /**
   * Throws the given throwable unchanged while the compiler sees only a generic T, so checked
   * throwables from invoke need not be declared; the RuntimeException return type only lets
   * callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
    throw (T) paramThrowable;
  }
  
  /**
   * Builds a call site of the requested type whose first target gathers every call argument into
   * an Object[] and prepends the lookup, the site itself, the name and the type, matching
   * invokeBootstrap's parameters. The first call therefore goes through invokeBootstrap, which
   * relinks this same site to the resolved handle.
   */
  private static CallSite createCallSite(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
    MutableCallSite mutableCallSite = new MutableCallSite(paramMethodType);
    try {
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(getBootstrapHandle().asCollector(Object[].class, paramMethodType.parameterCount()), 0, new Object[] { paramLookup, mutableCallSite, paramString, paramMethodType }), paramMethodType));
    } catch (Exception exception) {
      // The failure message carries the site name and type so the failing link can be identified.
      throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(paramString).append(" : ").append(paramMethodType.toString()).toString(), exception);
    } 
    return mutableCallSite;
  }
  
  /**
   * The first character of the name selects the handle kind: four values give instance or static
   * field getters or setters, one gives a virtual method, one a static method, and any other a
   * special invocation with the declaring class as caller.
   */
  private static MethodHandle resolveHandle(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, long paramLong) {
    char c = paramString.charAt(0);
    Field field = null;
    Method method = null;
    try {
      MethodHandle methodHandle;
      if (c == '\u00e4' || c == 'V' || c == 'i' || c == '\u00de') {
        field = resolveField(paramLong);
        Class<?> class_ = field.getDeclaringClass();
        String str = field.getName();
        Class<?> class_1 = field.getType();
        if (c == '\u00e4') {
          methodHandle = paramLookup.findGetter(class_, str, class_1);
        } else if (c == 'V') {
          methodHandle = paramLookup.findSetter(class_, str, class_1);
        } else if (c == 'i') {
          methodHandle = paramLookup.findStaticGetter(class_, str, class_1);
        } else {
          methodHandle = paramLookup.findStaticSetter(class_, str, class_1);
        } 
      } else {
        method = resolveMethod(paramLong);
        Class<?> class_ = method.getDeclaringClass();
        String str = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (c == '\u00f4') {
          methodHandle = paramLookup.findVirtual(class_, str, methodType);
        } else if (c == '\u00c7') {
          methodHandle = paramLookup.findStatic(class_, str, methodType);
        } else {
          methodHandle = paramLookup.findSpecial(class_, str, methodType, class_);
        } 
      } 
      // The site's last argument is the long key used to find the target; dropping that position
      // lets the resolved handle accept the same arguments as the site.
      return MethodHandles.dropArguments(methodHandle, paramMethodType.parameterCount() - 1, new Class[] { long.class });
    } catch (Exception exception) {
      // The message names the exception class, the Field or Method resolved so far or null, and
      // the original text.
      throw new RuntimeException((new StringBuilder()).append(exception.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(exception.toString()).toString());
    } 
  }
  
  /**
   * Reads the key from the last collected argument, relinks the site so later calls skip this
   * path, then performs this first call itself by spreading the collected arguments into the
   * resolved handle and returning its result.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, Object[] paramArrayOfObject) {
    try {
      MethodHandle methodHandle = resolveHandle(paramLookup, paramMutableCallSite, paramString, paramMethodType, ((Long)paramArrayOfObject[paramArrayOfObject.length - 1]).longValue());
      paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, paramMethodType));
      return (Object) methodHandle.asSpreader(Object[].class, paramArrayOfObject.length).invoke(paramArrayOfObject);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  /**
   * Parameter and return types of invokeBootstrap, used when looking up the handle that
   * createCallSite installs as the initial target.
   */
  private static MethodType bootstrapMethodType() {
    return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
  }
  
  /**
   * Cell 0 caches either the handle or the linkage failure; failures are stored too, so later
   * calls rethrow the same error instead of retrying.
   */
  private static MethodHandle getBootstrapHandle() {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(0);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(0, MethodHandles.lookup().findStatic(ComparisonBar.class, "", bootstrapMethodType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinker = CallSiteLinker.keep(0, null, CallSiteLinker.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
      }  
    return (MethodHandle)callSiteLinker.get();
  }
  
  /**
   * Type shared by every string call site, (int, long) to String, matching the arguments each
   * decodeString passes.
   */
  private static MethodType stringSiteType() {
    return MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }
  
  /**
   * Standard call-site bootstrap shape: lookup, name and type in, CallSite out.
   */
  private static MethodType decodeBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  /**
   * Same lazy, failure-caching pattern as getBootstrapHandle, kept in cell 2.
   */
  private static MethodHandle getDecodeHandle() {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(2);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(2, MethodHandles.lookup().findStatic(ComparisonBar.class, "", decodeBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        callSiteLinker = CallSiteLinker.keep(2, null, CallSiteLinker.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(2, null, linkageError);
      }  
    return (MethodHandle)callSiteLinker.get();
  }
  
  /**
   * Links its own call site once in cell 1 through CallSiteLinker.bootstrap, then invokes the
   * site's current target with the index and key; drawBar uses it for the difference prefix when
   * left leads.
   */
  private static String decodeString0(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(1);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(1, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
      }  
    try {
      // invokeExact needs exactly the (int, long) to String type, hence the cast to String at the
      // call; bootstrap has already checked that the target has that type.
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      // Any throwable from the target propagates unchanged, checked or not.
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  /**
   * Same pattern in cell 3; supplies the difference prefix when right leads.
   */
  private static String decodeString1(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(3);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(3, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  /**
   * Cell 4; supplies the prefix for a left value of 9 or less.
   */
  private static String decodeString2(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(4);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(4, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  /**
   * Cell 5; supplies the prefix for a right value of 9 or less.
   */
  private static String decodeString3(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(5);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(5, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(5, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  /**
   * Cell 6; its text is only measured, to give the separator width.
   */
  private static String decodeString4(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(6);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(6, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(6, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  /**
   * Cell 7; its text is drawn as the separator between the two values.
   */
  private static String decodeString5(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(7);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(7, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(7, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  /**
   * Cell 8; the center marker drawn when the sum is zero.
   */
  private static String decodeString6(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(8);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(8, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(8, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  /**
   * Cell 9; the center marker when left leads or ties.
   */
  private static String decodeString7(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(9);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(9, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(9, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  private static String decodeString8(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(10);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(10, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(10, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  /**
   * Cell 11; the marker at the end of the filled segment when left leads or ties.
   */
  private static String decodeString9(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(11);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(11, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(11, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  private static String decodeString10(int paramInt, long paramLong) {
    CallSiteLinker callSiteLinker = (CallSiteLinker)CallSiteLinker.cells.get(12);
    if (callSiteLinker == null)
      try {
        callSiteLinker = CallSiteLinker.keep(12, CallSiteLinker.bootstrap(getDecodeHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), null);
      } catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(12, null, linkageError);
      }  
    try {
      return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    } 
  }
  
  private static RenderException passThrough(RenderException paramRenderException) {
    return paramRenderException;
  }
  
  /**
   * Immutable holder for either a linked value or the LinkageError from linking it, kept per cell
   * so each lazy link settles once per cell and its outcome, good or bad, is shared by all
   * callers.
   */
  private static final class CallSiteLinker {
    final Object value;
  
    final LinkageError error;
  
    CallSiteLinker(Object param1Object, LinkageError param1LinkageError) {
      this.value = param1Object;
      this.error = param1LinkageError;
    }
  
    static CallSiteLinker keep(int param1Int, Object param1Object, LinkageError param1LinkageError) {
      // compareAndSet from null means the first stored holder wins; a thread that loses the race
      // gets the winner's holder from the re-read, so every caller uses the same value.
      cells.compareAndSet(param1Int, null, new CallSiteLinker(param1Object, param1LinkageError));
      return (CallSiteLinker)cells.get(param1Int);
    }
  
    /**
     * Rethrows the stored error on every call, so a failed link fails the same way each time.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
  
    /**
     * Runs a bootstrap handle and accepts only a CallSite whose target type equals the requested
     * type in args[2]; Errors pass through as they are, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object bootstrap(MethodHandle param1MethodHandle, Object... param1ArrayOfObject) {
      try {
        Object object = param1MethodHandle.invokeWithArguments(param1ArrayOfObject);
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)object).getTarget().type().equals(param1ArrayOfObject[2]))
          throw new WrongMethodTypeException(); 
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
  
    /**
     * Requires a handle taking at least two arguments with a Lookup first, runs it, and passes the
     * result through identity on the class in args[2], which converts it to that type or fails.
     */
    static Object bootstrapConstant(MethodHandle param1MethodHandle, Object... param1ArrayOfObject) {
      try {
        if (param1MethodHandle.type().parameterCount() < 2 || param1MethodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>)param1ArrayOfObject[2]).invoke(param1MethodHandle.invokeWithArguments(param1ArrayOfObject));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
  
    /**
     * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned as
     * it is; otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error counterparts
     * and anything else to IncompatibleClassChangeError, with the cause set to the original cause
     * or, if none, the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException param1ReflectiveOperationException) {
      if (param1ReflectiveOperationException.getCause() instanceof LinkageError)
        return (LinkageError)param1ReflectiveOperationException.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(param1ReflectiveOperationException.getMessage());
      if (param1ReflectiveOperationException instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(param1ReflectiveOperationException.getMessage()); 
      if (param1ReflectiveOperationException instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(param1ReflectiveOperationException.getMessage()); 
      if (param1ReflectiveOperationException instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(param1ReflectiveOperationException.getMessage()); 
      linkageError.initCause((param1ReflectiveOperationException.getCause() == null) ? param1ReflectiveOperationException : param1ReflectiveOperationException.getCause());
      return linkageError;
    }
  
    /**
     * Same unchecked rethrow as the outer rethrow, used by the decodeString methods.
     */
    static <T extends Throwable> RuntimeException pass(Throwable param1Throwable) throws T {
      throw (T) param1Throwable;
    }
  
    /**
     * Thirteen cells: 0 for the bootstrap handle, 2 for the string bootstrap handle, and 1 and 3
     * to 12 for the eleven string call sites.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(13);
  }
}
