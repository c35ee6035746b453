/*
 * A clickable text row with a small icon at its right edge, plus a static layer that finds strings
 * and member handles at run time through mutable call sites. paint fills the background, switching
 * to the palette's active colours while active is set, then draws the icon text returned by
 * linkedString and the label. linkedString calls a call site kept in LinkCell slot 0 that is made
 * through the bootstrap handle in slot 1. Such a site first forwards to the invoker handle in slot
 * 2; invokeBootstrap resolves a field or method handle from a packed long key, relinks the site
 * and forwards the call. Decoded names and resolved classes, fields and methods are cached in
 * place in lookupNames and lookupCache.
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

public class TextLabel extends ClickableWidget {

  /**
   * Passed to getFont for both drawing and measuring; the one-argument constructor sets it to 0.9.
   */
  protected double fontSize;
  private Color iconColor;
  protected String text;
  /**
   * Used as the icon's width and height and to centre the icon vertically.
   */
  private float iconSize = 4f;
  /**
   * Decoded names, one per slot of lookupCache; an entry stays null until decodeSlot fills it.
   */
  private final static String[] lookupNames;
  /**
   * Each slot first holds an encoded String and is replaced by the resolved Class, Field or
   * Method, which is how loadClass, findField and findMethod tell a resolved slot from one still
   * to be resolved.
   */
  private static final Object[] lookupCache;
  /**
   * Set by refresh and cleared by release; paint reads it to choose the colours.
   */
  private boolean active;

  @Override
  public void release() {
    // release changes nothing unless active is set and the widget is no longer available.
    if (!active) {
      return;
    }
    if (isAvailable()) {
      return;
    }
    active = false;
  }

  @Override
  public void refresh() {
    // Sets the flag every time, with no check on availability.
    active = true;
  }

  @Override
  public void onHide() {
  }

  @Override
  public double preferredWidth() {
    return 110;
  }

  @Override
  public double preferredHeight() {
    return 20;
  }

  @Override
  public void paint() {

    float textHeight = 6.88f;

    TextRenderer textRenderer = getFont(fontSize);

    double textWidth = textRenderer.getStringWidth(text);

    // The text's top is the vertical midpoint minus half its width, e.g. height 20 and width 30
    // give getY() - 5.
    double d2 = getY() + getHeight() / 2.0 - textWidth / 2.0;
    double d3 = getY() + getHeight() / 2.0 - textHeight / 2.0f;

    // Centres the icon vertically: with the default iconSize of 4 its top sits 2 units above the
    // midpoint.
    double d5 = getY() + getHeight() / 2.0 - iconSize / 2.0f;

    Color color2 = Palette.background;
    Color color3 = Palette.foreground;

    if (active) {
      color2 = Palette.activeBackground;
      color3 = Palette.activeForeground;
    }

    RenderUtils.drawFilledRectFloat(getX(), getY(), getWidth(), getHeight(), color2);

    // The icon is placed 10 units in from the right edge and coloured with iconColor, which the
    // constructor sets to Palette.primary.
    Notifications.drawTextCentered(iconColor,
        (float) getX() + (float) getWidth() - 5f - 5f,
        (float) d5, linkedString(8812, 351064123751049L), iconSize, iconSize, false);
    // The label starts 5 units in from the left edge.
    textRenderer.drawStringPacked(text, getX() + 5.0, d2, color3);

  }


  /**
   * The type of the call site that linkedString calls with invokeExact; since invokeExact requires
   * an exact type match, this must stay (int, long) returning String.
   */
  private static MethodType linkedStringType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  /**
   * Resolves once and caches the result in slot 1; a lookup failure is turned into a LinkageError
   * and stored, so each later call throws the same error from get().
   */
  private static MethodHandle bootstrapHandle() {
    LinkCell linkCell = (LinkCell) LinkCell.cells.get(1);
    if (linkCell == null) {
      try {
        linkCell = LinkCell.keep(1, MethodHandles.lookup().findStatic(TextLabel.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linkCell = LinkCell.keep(1, null, LinkCell.failure(error));
      } catch (LinkageError error) {
        linkCell = LinkCell.keep(1, null, error);
      }
    }

    return (MethodHandle)linkCell.get();
  }


  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }


  /**
   * Matches the parameter list of invokeBootstrap: lookup, call site, name, type and the collected
   * arguments, returning Object.
   */
  private static MethodType invokerType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
  }

  // Resolves a string through a lazily bootstrapped call site.
  private static String linkedString(int index, long key) {
    // On first use the site is built and checked by LinkCell.site against linkedStringType before
    // being cached in slot 0.
    LinkCell linkCell = (LinkCell) LinkCell.cells.get(0);
    if (linkCell == null) {
      try {
        linkCell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedStringType()), null);
      } catch (LinkageError error) {
        linkCell = LinkCell.keep(0, null, error);
      }
    }

    try {
      // The cast to String and the int and long arguments give invokeExact the exact (int, long)
      // String type it requires.
      return (String)((CallSite)linkCell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // pass rethrows any throwable, checked ones included, without wrapping it.
      throw LinkCell.pass(thrown);
    }
  }

  public TextLabel(String text) {
    this(text, 0.9);
  }

  public TextLabel(String text, double fontSize) {
    this.text = text;
    this.iconColor = Palette.primary;
    this.fontSize = fontSize;
  }

  /**
   * setColor and setAltLayout are overridable, so a subclass override runs here, before that
   * subclass's own field initialisers.
   */
  public TextLabel(String text, double fontSize, Color color, boolean altLayout) {
    this(text, fontSize);
    setColor(color);
    setAltLayout(altLayout);
  }

  public void setText(String text) {
    this.text = text;
  }

  public double getTextWidth() {
    // Uses the cached width, whereas paint measures with getStringWidth.
    return getFont(fontSize).getCachedStringWidth(text);
  }

  /** Subclasses that can draw with the alternative font switch to it here. */
  public void setAltLayout(boolean enable) {
  }

  static {
    // Both arrays must exist before initNames writes into them, which is why they are created
    // first in this block.
    lookupCache = new Object[5];
    lookupNames = new String[5];
    initNames();
  }

  /**
   * Slot 1 is stored already resolved, as int.class with its name filled in, so decodeSlot returns
   * it at once and loadClass hands back the cached class without calling Class.forName. The other
   * slots begin as String entries.
   */
  private static void initNames() {
    Object[] cache = lookupCache;
    cache[0] = "";
    cache[1] = (Class<?>) int.class;
    lookupNames[1] = "java/lang/Integer";
    cache[2] = "";
    cache[3] = "";
    cache[4] = "";
  }

  // The first character of the name selects field access or the kind of method invocation.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType expectedSignature, long key) {
    Method method = null;
    Field field = null;
    char prefix = name.charAt(0);
    Object handle = null;
    try {
      // These four prefix codes choose a field handle; any other prefix resolves a method.
      if (prefix == 208 || prefix == 196 || prefix == 224 || prefix == 214) {
        field = findField(key);
        Class<?> owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class<?> fieldType = field.getType();
        // 208 gives an instance getter, 196 an instance setter, 224 a static getter, and the
        // remaining code, 214, a static setter.
        if (prefix == 208) {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (prefix == 196) {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (prefix == 224) {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      } else {
        method = findMethod(key);
        Class<?> owner = method.getDeclaringClass();
        String methodName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        // 67 gives a virtual method and 228 a static one; any other prefix uses findSpecial with
        // the owner as the calling class.
        if (prefix == 67) {
          handle = lookup.findVirtual(owner, methodName, methodType);
        } else if (prefix == 228) {
          handle = lookup.findStatic(owner, methodName, methodType);
        } else {
          handle = lookup.findSpecial(owner, methodName, methodType, owner);
        }
      }
      // Call sites pass the long key as their last argument, so an ignored long is inserted at
      // that position; e.g. a resolved (int)String handle becomes (int, long)String.
      return MethodHandles.dropArguments((MethodHandle) handle, expectedSignature.parameterCount() - 1, long.class);
    } catch (Exception e) {
      // Every failure is reported as a RuntimeException naming the exception type, the field or
      // method found so far, and the original message.
      StringBuilder msg = new StringBuilder();
      msg.append(e.getClass().getName()).append(" : ");
      if (field != null) {
        msg.append(field.toString());
      } else if (method != null) {
        msg.append(method.toString());
      } else {
        msg.append(" null ");
      }
      msg.append(" : ").append(e.toString());
      throw new RuntimeException(msg.toString());
    }
  }

  // Decodes the cached name for the slot packed into the key, XOR-ing it with key-derived pads.
  private static int decodeSlot(long packed) {
    // The unsigned shift by 46 takes the top 18 bits of the key as the slot index.
    int slot = (int) (packed >>> 46);
    if (lookupNames[slot] != null) {
      return slot;
    }
    Object cached = lookupCache[slot];
    // A slot whose cache entry is no longer a String has already been resolved, so there is
    // nothing left to decode.
    if (!(cached instanceof String)) {
      return slot;
    }
    String encoded = (String) cached;
    // Bits 42 to 47 pick one of 64 cases, which sets the seed used to turn the key's lower bits
    // into pads.
    int keyIndex = (int) (packed >>> 42) & 0x3F;
    int seed = 0;
    switch (keyIndex) {
      case 0:
        seed = 14;
        break;
      case 1:
        seed = 49;
        break;
      case 2:
        seed = 36;
        break;
      case 3:
        seed = 55;
        break;
      case 4:
        seed = 15;
        break;
      case 5:
        seed = 56;
        break;
      case 6:
        seed = 0;
        break;
      case 7:
        seed = 62;
        break;
      case 8:
        seed = 48;
        break;
      case 9:
        seed = 59;
        break;
      case 10:
        seed = 25;
        break;
      case 11:
        seed = 12;
        break;
      case 12:
        seed = 63;
        break;
      case 13:
        seed = 19;
        break;
      case 14:
        seed = 27;
        break;
      case 15:
        seed = 4;
        break;
      case 16:
        seed = 16;
        break;
      case 17:
        seed = 9;
        break;
      case 18:
        seed = 34;
        break;
      case 19:
        seed = 52;
        break;
      case 20:
        seed = 17;
        break;
      case 21:
        seed = 61;
        break;
      case 22:
        seed = 43;
        break;
      case 23:
        seed = 13;
        break;
      case 24:
        seed = 54;
        break;
      case 25:
        seed = 20;
        break;
      case 26:
        seed = 11;
        break;
      case 27:
        seed = 32;
        break;
      case 28:
        seed = 50;
        break;
      case 29:
        seed = 38;
        break;
      case 30:
        seed = 33;
        break;
      case 31:
        seed = 18;
        break;
      case 32:
        seed = 46;
        break;
      case 33:
        seed = 22;
        break;
      case 34:
        seed = 44;
        break;
      case 35:
        seed = 47;
        break;
      case 36:
        seed = 3;
        break;
      case 37:
        seed = 6;
        break;
      case 38:
        seed = 30;
        break;
      case 39:
        seed = 8;
        break;
      case 40:
        seed = 35;
        break;
      case 41:
        seed = 39;
        break;
      case 42:
        seed = 29;
        break;
      case 43:
        seed = 24;
        break;
      case 44:
        seed = 23;
        break;
      case 45:
        seed = 31;
        break;
      case 46:
        seed = 51;
        break;
      case 47:
        seed = 28;
        break;
      case 48:
        seed = 40;
        break;
      case 49:
        seed = 37;
        break;
      case 50:
        seed = 21;
        break;
      case 51:
        seed = 45;
        break;
      case 52:
        seed = 42;
        break;
      case 53:
        seed = 7;
        break;
      case 54:
        seed = 5;
        break;
      case 55:
        seed = 10;
        break;
      case 56:
        seed = 26;
        break;
      case 57:
        seed = 41;
        break;
      case 58:
        seed = 2;
        break;
      case 59:
        seed = 1;
        break;
      case 60:
        seed = 53;
        break;
      case 61:
        seed = 58;
        break;
      case 62:
        seed = 57;
        break;
      case 63:
        seed = 60;
        break;
    }
    int[] blocks = new int[6];
    for (int i = 0; i < 6; i++) {
      // Takes six 7-bit fields from the low 42 bits, highest first (i = 0 shifts by 35, i = 5 by
      // 0), and subtracts the seed modulo 128; e.g. a field of 10 and a seed of 14 give 124.
      int value = (int) (packed >>> 7 * (5 - i)) & 127;
      int blockValue = value - seed;
      if (blockValue < 0) {
        blockValue += 128;
      }
      blocks[i] = blockValue;
    }
    char[] chars = encoded.toCharArray();
    // Each character is XOR-ed with the pad at i % 6; the first zero pad stops the loop and leaves
    // the remaining characters as they are.
    for (int i = 0; i < chars.length; i++) {
      int pad = blocks[i % blocks.length];
      if (pad != 0) {
        chars[i] = ((char) (chars[i] ^ pad));
      } else {
        break;
      }
    }
    // Storing the result makes the early return above apply to every later call for this slot.
    lookupNames[slot] = new String(chars);
    return slot;
  }

  private static Class<?> loadClass(long packed) {
    Object result = null;
    int slot = decodeSlot(packed);
    Object cached = lookupCache[slot];
    // A String entry means the class has not been loaded yet; after forName the Class replaces it,
    // so later calls skip loading.
    if (cached instanceof String) {
      try {
        Class<?> cls = Class.forName(lookupNames[slot]);
        lookupCache[slot] = cls;
        result = cls;
      } catch (Exception e) {
        throw new RuntimeException(e.toString());
      }
    } else {
      result = (Class<?>) cached;
    }
    return (Class<?>) result;
  }

  private static Field findField(long packed) {
    int slot = decodeSlot(packed);
    Object cached = lookupCache[slot];
    if (cached instanceof String) {
      String stored = lookupNames[slot];
      // The decoded entry is the owner's key in base 36, separator char 8, the field name,
      // separator, then the field type's key in base 36; each key is resolved through loadClass.
      int sep = stored.indexOf(8);
      Class<?> owner = loadClass(Long.parseLong(stored.substring(0, sep), 36));
      sep++;
      int sep2 = stored.indexOf(8, sep);
      String fieldName = stored.substring(sep, sep2);
      sep2++;
      Class<?> fieldType = loadClass(Long.parseLong(stored.substring(sep2), 36));
      Class<?> cls = owner;
      // Checks the class's own fields, then its interfaces depth first, then moves to the
      // superclass, ending after java.lang.Object.
      while (true) {
        Field field = findDeclaredField(cls, fieldName, fieldType);
        if (field != null) {
          // Caching the Field replaces the String, so later lookups return it without decoding.
          lookupCache[slot] = field;
          return field;
        }
        Class<?>[] ifaces = cls.getInterfaces();
        for (int i = 0; ifaces != null && i < ifaces.length; i++) {
          field = findFieldDeep(ifaces[i], fieldName, fieldType);
          if (field != null) {
            lookupCache[slot] = field;
            return field;
          }
        }
        if (cls.getName().equals("java.lang.Object")) {
          break;
        }
        cls = cls.getSuperclass();
        if (cls == null) {
          // A class with no superclass continues the walk from the class given by a fixed key.
          cls = loadClass(270559421958583L);
        }
      }
      StringBuffer msg = new StringBuffer();
      msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
      msg.append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(msg.toString());
    }
    return (Field) cached;
  }

  private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
    for (Field field : owner.getDeclaredFields()) {
      // Types must be identical; a field of a subtype or supertype does not match.
      if (field.getName().equals(name) && field.getType() == type) {
        return field;
      }
    }
    return null;
  }

  private static Field findFieldDeep(Class<?> owner, String name, Class<?> type) {
    Field field = findDeclaredField(owner, name, type);
    if (field != null) {
      return field;
    }
    // Searches superinterfaces depth first, returning the first match.
    Class<?>[] ifaces = owner.getInterfaces();
    for (int i = 0; ifaces != null && i < ifaces.length; i++) {
      field = findFieldDeep(ifaces[i], name, type);
      if (field != null) {
        return field;
      }
    }
    return null;
  }

  // The stored descriptor lists owner, name, parameter types and finally the return type.
  private static Method findMethod(long packed) {
    int slot = decodeSlot(packed);
    Object cached = lookupCache[slot];
    if (cached instanceof String) {
      String stored = lookupNames[slot];
      int sep = stored.indexOf(8);
      Class<?> owner = loadClass(Long.parseLong(stored.substring(0, sep), 36));
      sep++;
      int sep2 = stored.indexOf(8, sep);
      String methodName = stored.substring(sep, sep2);
      int total = -1;
      // Counts the separators after the name, which equals the number of type keys since each key,
      // the last included, ends with a separator; e.g. two parameter keys and a return key give
      // total 3 and two parameter slots.
      for (sep2++; (sep2 = stored.indexOf(8, sep2)) > -1; total++) {
        sep2++;
      }
      total++;
      Class<?>[] paramTypes = new Class<?>[total - 1];
      Class<?> returnType = null;
      // Rewinds to the first type key, just after the separator that ends the name.
      sep2 = stored.indexOf(8, sep) + 1;
      for (int i = 0; i < total; i++) {
        int sep3 = stored.indexOf(8, sep2);
        // Every key is loaded into returnType, so the last one remains as the return type and only
        // the first total - 1 are stored as parameters.
        returnType = loadClass(Long.parseLong(stored.substring(sep2, sep3), 36));
        if (i < paramTypes.length) {
          paramTypes[i] = returnType;
        }
        sep2 = sep3 + 1;
      }
      Class<?> current = owner;
      while (true) {
        // The first pass looks only at methods declared along the superclass chain.
        Method method = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
        if (method != null || current.getName().equals("java.lang.Object")) {
          if (method != null) {
            lookupCache[slot] = method;
            return method;
          }
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          loadClass(270559421958583L);
          break;
        }
      }
      // The second pass searches the interfaces of each class in the chain, depth first, before
      // reporting the method as missing.
      current = owner;
      while (true) {
        Class<?>[] ifaces = current.getInterfaces();
        for (int i = 0; ifaces != null && i < ifaces.length; i++) {
          Method method = findMethodDeep(ifaces[i], methodName, returnType, paramTypes.length, paramTypes);
          if (method != null) {
            lookupCache[slot] = method;
            return method;
          }
        }
        if (current.getName().equals("java.lang.Object")) {
          break;
        }
        current = current.getSuperclass();
        if (current == null) {
          current = loadClass(270559421958583L);
        }
      }
      StringBuffer msg = new StringBuffer();
      msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
      msg.append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < paramTypes.length; i++) {
        msg.append(paramTypes[i].getName());
        if (i + 1 < paramTypes.length) {
          msg.append(", ");
        }
      }
      msg.append(')');
      throw new RuntimeException(msg.toString());
    }
    return (Method) cached;
  }

  private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
    for (Method method : owner.getDeclaredMethods()) {
      // Name, return type, parameter count and each parameter type must all match exactly.
      if (!method.getName().equals(name) || method.getReturnType() != returnType) {
        continue;
      }
      Class<?>[] params = method.getParameterTypes();
      if (params.length != paramCount) {
        continue;
      }
      boolean match = true;
      for (int i = 0; i < paramCount; i++) {
        if (params[i] != paramTypes[i]) {
          match = false;
          break;
        }
      }
      if (match) {
        return method;
      }
    }
    return null;
  }

  private static Method findMethodDeep(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
    Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
    if (method != null) {
      return method;
    }
    Class<?>[] ifaces = owner.getInterfaces();
    for (int i = 0; ifaces != null && i < ifaces.length; i++) {
      method = findMethodDeep(ifaces[i], name, returnType, paramCount, paramTypes);
      if (method != null) {
        return method;
      }
    }
    return null;
  }

  private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType signature) {
    // The site starts out with a target that forwards every call to the invoker handle from slot
    // 2.
    MutableCallSite callSite = new MutableCallSite(signature);
    try {
      // Collects all of the site's arguments into a trailing Object[], then binds lookup, site,
      // name and signature in front of them.
      MethodHandle handle = invokerHandle().asCollector(Object[].class, signature.parameterCount());
      handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, name, signature);
      // Converts between boxed and Object values so the target's type equals the site's signature,
      // which MutableCallSite.setTarget requires.
      handle = MethodHandles.explicitCastArguments(handle, signature);
      callSite.setTarget(handle);
    } catch (Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + signature.toString(), e);
    }
    return callSite;
  }

  // First invocation resolves the real target, relinks the call site and forwards the call.
  private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType signature, Object[] args) {
    try {
      // The key is the last argument, as resolveHandle's dropArguments also assumes; a site whose
      // last parameter is not a long fails here.
      long payload = ((Long) args[args.length - 1]).longValue();
      MethodHandle handle = resolveHandle(lookup, callSite, name, signature, payload);
      // Relinking means later calls go straight to the resolved handle and skip resolution.
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, signature));
      // Spreads the collected arguments back out so this first call is carried out with the same
      // values.
      MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
      return spreader.invoke(args);
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    throw (T) t;
  }

  private static MethodHandle invokerHandle() {
    // Same once-only caching as bootstrapHandle, using slot 2.
    LinkCell linkCell = (LinkCell) LinkCell.cells.get(2);
    if (linkCell == null) {
      try {
        linkCell = LinkCell.keep(2, MethodHandles.lookup().findStatic(TextLabel.class, "", invokerType()), null);
      } catch (ReflectiveOperationException error) {
        linkCell = LinkCell.keep(2, null, LinkCell.failure(error));
      } catch (LinkageError error) {
        linkCell = LinkCell.keep(2, null, error);
      }
    }

    return (MethodHandle)linkCell.get();
  }

  // Holds a linked value or the linkage error raised while producing it.
  private static final class LinkCell {

    /**
     * Slot 0 holds linkedString's call site, slot 1 the bootstrap handle and slot 2 the invoker
     * handle.
     */
    static final AtomicReferenceArray<LinkCell> cells;
    final Object value;
    final LinkageError error;

    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkCell keep(int slot, Object value, LinkageError error) {
      // Only the first stored cell is kept: callers racing on the same slot may each resolve, but
      // all of them read back and use the winner.
      cells.compareAndSet(slot, null, new LinkCell(value, error));
      return (LinkCell) cells.get(slot);
    }

    Object get() {
      if (error != null) {
        // A stored error is thrown again on every call, so a failed link stays failed.
        throw error;
      }
      return value;
    }


    /**
     * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals args[2]; Errors pass through unchanged and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodType expected = (MethodType) args[2];
        if (!((CallSite) result).getTarget().type().equals(expected)) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        MethodType type = bootstrap.type();

        Class<?> lookupParam;

        if (type.parameterCount() < 2) {
          throw new BootstrapMethodError();
        }

        lookupParam = type.parameterType(0);
        if (lookupParam != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        Object result = bootstrap.invokeWithArguments(args);

        Class<?> expected;

        expected = (Class<?>) args[2];
        MethodHandle identity = MethodHandles.identity(expected);

        result = identity.invoke(result);

        return result;

      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }

    static LinkageError failure(ReflectiveOperationException point) {
      // A LinkageError cause is returned as it is; otherwise access, missing-method and
      // missing-field exceptions map to the matching Error, and anything else becomes
      // IncompatibleClassChangeError.
      if (point.getCause() instanceof LinkageError) {
        return (LinkageError) point.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(point.getMessage());
      if (point instanceof IllegalAccessException) {
        error = new IllegalAccessError(point.getMessage());
      }
      if (point instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(point.getMessage());
      }
      if (point instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(point.getMessage());
      }
      // The new error's cause is the original cause, or the exception itself when that has none.
      error.initCause(point.getCause() == null ? (Throwable) point : point.getCause());
      return error;
    }

    static {
      cells = new AtomicReferenceArray<LinkCell>(3);
    }
  }
}
