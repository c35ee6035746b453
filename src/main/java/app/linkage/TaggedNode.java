/*
 * Draws a single 25-unit-tall row: a text title on the left, then a value label and a name label
 * packed against the right edge, all inside an outline that gains a glow while highlighted. The
 * text of the second shape label comes from linkedString, which routes through a lazily built call
 * site instead of a literal. Behind that sits a static lookup layer keyed by longs. decodeIndex
 * maps a key to one of five shared cache slots and decodes that slot's stored text once.
 * resolveClass, resolveField and resolveMethod then parse the decoded text into reflective objects
 * and store them back in the slot. The bootstrap methods build MutableCallSite objects that
 * resolve a member on first call and then relink themselves to it; CallLinkage keeps each lazily
 * made handle or call site, or the error that creating it raised.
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

/**
 * Width is the sum of the three child widths plus fixed gaps, and height is fixed, so the row only
 * ever grows horizontally.
 */
public class TaggedNode extends Component2 {
  private final TextLabel5 titleLabel;
  private final ShapeNode nameLabel;
  private final ShapeNode valueLabel;
  /**
   * When true, paint adds a rounded glow in accentColor over the outline.
   */
  private boolean highlighted;
  private Color accentColor;
  /**
   * Each slot starts as an encoded String and is replaced by the resolved Class, Field or Method.
   * The resolve methods use "is it still a String" to tell whether resolution has happened.
   */
  private static final Object[] resolvedCells = new Object[5];
  /**
   * Decoded text per slot, written once by decodeIndex. A non-null entry makes later decodeIndex
   * calls for that slot return at once.
   */
  private static final String[] decodedStrings = new String[5];

  /**
   * The name argument becomes the title text and the value argument becomes the text of nameLabel;
   * the third label's text is fetched through linkedString.
   */
  public TaggedNode(final String name, final String value) {
    super();
    this.accentColor = Palette.accent;
    this.highlighted = false;
    (this.titleLabel = new TextLabel5(name, 0.800000011920929, Palette.text, false)).setHeight(this.titleLabel.measureLineHeight() * 0.76f);
    this.nameLabel = new ShapeNode(value, 0.65, Palette.surface, Palette.border, 36.0, 14.0);
    this.valueLabel = new ShapeNode(linkedString(370, 298388723848445L), 0.65, Palette.surface, Palette.border, 36.0, 14.0);
    // The colour set here is the outline colour that paint reads back through getColor.
    this.setSelected(false);
    this.setColor(Palette.primary.brighter());
    this.nameLabel.setShadowVisible(false);
    this.nameLabel.setCentered(true);
    this.nameLabel.setMinWidth(20.0);
    this.nameLabel.setCornerRadius(9.0F);
    this.nameLabel.setBorderWidth(1.0f);
    this.nameLabel.setTextColor(Color.WHITE);
    this.nameLabel.setHoverColor(Color.WHITE);
    this.valueLabel.setCentered(false);
    this.valueLabel.setHoverEnabled(true);
    this.valueLabel.setShadowVisible(false);
    this.valueLabel.setMinWidth(28.0);
    this.valueLabel.setCornerRadius(9.0F);
    this.valueLabel.setAlpha(0.8f);
    this.valueLabel.setTextColor(Palette.mutedText);
    this.valueLabel.setHoverColor(Palette.text);
    // The background is white at alpha 20 of 255, a faint tint behind the value label.
    this.valueLabel.setBackground(new Color(255, 255, 255, 20));
    this.valueLabel.setFillColors(Palette.highlight, Palette.highlight);
    this.addChildren(this.titleLabel, this.nameLabel, this.valueLabel);
  }
  
  public ShapeNode getNameLabel() {
    return this.nameLabel;
  }
  
  public Color getAccentColor() {
    return this.accentColor;
  }
  
  public ShapeNode getValueLabel() {
    return this.valueLabel;
  }
  
  public void setAccentColor(final Color accentColor) {
    this.accentColor = accentColor;
  }
  
  public void setHighlighted(final boolean highlighted) {
    this.highlighted = highlighted;
  }
  
  public boolean isHighlighted() {
    return this.highlighted;
  }
  
  @Override
  public double getPreferredWidth() {
    // Example: a title of 60, a name label of 30 and a value label of 40 give 60 + 20 + 30 + 40 +
    // 8 = 158.
    return this.titleLabel.getWidth() + 20.0 + this.nameLabel.getWidth() + this.valueLabel.getWidth() + 8.0;
  }
  
  @Override
  public double getPreferredHeight() {
    return 25.0;
  }
  
  @Override
  public void paint() {
    // Height is read once for both draw calls; the layout below reads getHeight again.
    final double height = this.getHeight();
    try {
      RenderUtils.drawRectOutlineDefault(this.getX(), this.getY(), this.getWidth(), height, this.getColor());
      if (this.highlighted) {
        RenderUtils.drawRoundedRectGlow(this.getX(), this.getY(), this.getWidth(), height, this.accentColor, 2.0f, 1.0f, 1.0f);
      }
    }
    catch (HookException exception) {
      // toRenderException hands back the same object, so the HookException propagates unchanged.
      throw toRenderException(exception);
    }
    // Children are repositioned on every paint from the row's current bounds, so moving or
    // resizing the row needs no separate layout call.
    this.titleLabel.setX(this.getX() + 2.0);
    this.titleLabel.setY(this.getY() + this.getHeight() / 2.0 - this.titleLabel.measureWidth() / 2.0 - 2.0);
    // Right-aligns the name label 5 units in from the row's right edge. Example: a row at x=0 with
    // width 200 and a name label 30 wide gives x=165.
    this.nameLabel.setX(this.getX() + this.getWidth() - (this.nameLabel.getWidth() + 5.0));
    this.nameLabel.setY(this.getY() + this.getHeight() / 2.0 - this.nameLabel.getHeight() / 2.0);
    // Places the value label 4 units left of the name label. Continuing the example, a width of 40
    // gives x = 165 - 44 = 121.
    this.valueLabel.setX(this.nameLabel.getX() - (this.valueLabel.getWidth() + 4.0));
    // Sharing the name label's Y keeps both shape labels on one baseline, centred in the row
    // height.
    this.valueLabel.setY(this.nameLabel.getY());
  }
  
  private static HookException toRenderException(final HookException exception) {
    return exception;
  }
  
  // Decodes the cached string at the index held in the top bits of the key,
  // XOR-ing it with a table derived from the lower bits.
  private static int decodeIndex(final long key) {
    // The top 18 bits of the key select the slot, so every key passed here must carry a value
    // below 5 in those bits.
    final int index = (int)(key >>> 46);
    if (TaggedNode.decodedStrings[index] != null) {
      return index;
    }
    final Object cached = TaggedNode.resolvedCells[index];
    // A slot that already holds a resolved object has nothing to decode. This includes slot 1,
    // which initCaches seeds with int.class.
    if (!(cached instanceof String)) {
      return index;
    }
    int offset = 0;
    // Bits 42 to 47 choose a shift from this fixed permutation of 0 to 63. A value of 63 falls to
    // the default branch.
    switch ((int)(key >>> 42 & 0x3FL)) {
      case 0: {
        offset = 51;
        break;
      }
      case 1: {
        offset = 58;
        break;
      }
      case 2: {
        offset = 22;
        break;
      }
      case 3: {
        offset = 40;
        break;
      }
      case 4: {
        offset = 13;
        break;
      }
      case 5: {
        offset = 27;
        break;
      }
      case 6: {
        offset = 55;
        break;
      }
      case 7: {
        offset = 63;
        break;
      }
      case 8: {
        offset = 19;
        break;
      }
      case 9: {
        offset = 38;
        break;
      }
      case 10: {
        offset = 47;
        break;
      }
      case 11: {
        offset = 8;
        break;
      }
      case 12: {
        offset = 17;
        break;
      }
      case 13: {
        offset = 33;
        break;
      }
      case 14: {
        offset = 1;
        break;
      }
      case 15: {
        offset = 16;
        break;
      }
      case 16: {
        offset = 26;
        break;
      }
      case 17: {
        offset = 9;
        break;
      }
      case 18: {
        offset = 62;
        break;
      }
      case 19: {
        offset = 0;
        break;
      }
      case 20: {
        offset = 20;
        break;
      }
      case 21: {
        offset = 29;
        break;
      }
      case 22: {
        offset = 34;
        break;
      }
      case 23: {
        offset = 57;
        break;
      }
      case 24: {
        offset = 11;
        break;
      }
      case 25: {
        offset = 49;
        break;
      }
      case 26: {
        offset = 25;
        break;
      }
      case 27: {
        offset = 39;
        break;
      }
      case 28: {
        offset = 32;
        break;
      }
      case 29: {
        offset = 23;
        break;
      }
      case 30: {
        offset = 24;
        break;
      }
      case 31: {
        offset = 44;
        break;
      }
      case 32: {
        offset = 12;
        break;
      }
      case 33: {
        offset = 7;
        break;
      }
      case 34: {
        offset = 37;
        break;
      }
      case 35: {
        offset = 5;
        break;
      }
      case 36: {
        offset = 50;
        break;
      }
      case 37: {
        offset = 10;
        break;
      }
      case 38: {
        offset = 31;
        break;
      }
      case 39: {
        offset = 4;
        break;
      }
      case 40: {
        offset = 61;
        break;
      }
      case 41: {
        offset = 60;
        break;
      }
      case 42: {
        offset = 15;
        break;
      }
      case 43: {
        offset = 46;
        break;
      }
      case 44: {
        offset = 35;
        break;
      }
      case 45: {
        offset = 53;
        break;
      }
      case 46: {
        offset = 28;
        break;
      }
      case 47: {
        offset = 30;
        break;
      }
      case 48: {
        offset = 3;
        break;
      }
      case 49: {
        offset = 54;
        break;
      }
      case 50: {
        offset = 56;
        break;
      }
      case 51: {
        offset = 18;
        break;
      }
      case 52: {
        offset = 36;
        break;
      }
      case 53: {
        offset = 14;
        break;
      }
      case 54: {
        offset = 6;
        break;
      }
      case 55: {
        offset = 21;
        break;
      }
      case 56: {
        offset = 43;
        break;
      }
      case 57: {
        offset = 48;
        break;
      }
      case 58: {
        offset = 2;
        break;
      }
      case 59: {
        offset = 41;
        break;
      }
      case 60: {
        offset = 52;
        break;
      }
      case 61: {
        offset = 42;
        break;
      }
      case 62: {
        offset = 45;
        break;
      }
      default: {
        offset = 59;
        break;
      }
    }
    final int shift = offset;
    final int[] table = new int[6];
    for (int i = 0; i < 6; ++i) {
      // Bits 0 to 41 hold six 7-bit groups, read highest first (i=0 takes bits 35 to 41). Each
      // group has the shift subtracted modulo 128. Example: a group of 10 with a shift of 51 gives
      // -41, which wraps to 87.
      int value = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
      if (value < 0) {
        value += 128;
      }
      table[i] = value;
    }
    final char[] chars = ((String)cached).toCharArray();
    // Characters are XOR-ed with the table entries in a cycle of six. A zero entry stops decoding
    // early and leaves the remaining characters as stored.
    for (int j = 0; j < chars.length; ++j) {
      final int mask = table[j % table.length];
      if (mask == 0) {
        break;
      }
      chars[j] ^= (char)mask;
    }
    // Only the decoded copy is stored; the slot keeps its String so the resolve methods can still
    // see it is unresolved.
    TaggedNode.decodedStrings[index] = new String(chars);
    return index;
  }
  
  /**
   * Turns a key into a Class by loading the decoded name with Class.forName, then caches the Class
   * in the slot so each name is loaded at most once.
   */
  private static Class resolveClass(final long key) {
    Class<?> resolved = null;
    final int index = decodeIndex(key);
    final Object cached = TaggedNode.resolvedCells[index];
    try {
      if (cached instanceof String) {
        resolved = Class.forName(TaggedNode.decodedStrings[index]);
        TaggedNode.resolvedCells[index] = resolved;
        return resolved;
      }
    }
    catch (Exception ex) {
      // Only the exception's text is kept in the new RuntimeException; the original cause is not
      // attached.
      throw new RuntimeException(ex.toString());
    }
    // This branch serves already-resolved slots, including the pre-seeded int.class, which
    // Class.forName could not load by name.
    resolved = (Class)cached;
    return resolved;
  }
  
  // The decoded descriptor holds owner class, field name and field type, separated by '\b'.
  private static Field resolveField(final long key) {
    final int index = decodeIndex(key);
    final Object cached = TaggedNode.resolvedCells[index];
    if (!(cached instanceof String)) {
      return (Field)cached;
    }
    final String descriptor = TaggedNode.decodedStrings[index];
    // Owner and type are not class names but base-36 numbers that are themselves keys, resolved
    // recursively. Example: an owner part "a" parses to key 10.
    final int ownerEnd = descriptor.indexOf(8);
    final Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
    final int nameStart = ownerEnd + 1;
    final int nameEnd = descriptor.indexOf(8, nameStart);
    final String fieldName = descriptor.substring(nameStart, nameEnd);
    final int typeStart = nameEnd + 1;
    final Class fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));
    // The search order is the class's own declared fields, then its interfaces depth-first, then
    // the superclass, repeating up to java.lang.Object, where a miss throws.
    Class searchClass = ownerClass;
    while (true) {
      final Field declaredField = findDeclaredField(searchClass, fieldName, fieldType);
      if (declaredField != null) {
        TaggedNode.resolvedCells[index] = declaredField;
        return declaredField;
      }
      final Class<?>[] interfaces = searchClass.getInterfaces();
      if (interfaces != null) {
        for (int i = 0; i < interfaces.length; ++i) {
          final Field found = findFieldRecursive(interfaces[i], fieldName, fieldType);
          if (found != null) {
            TaggedNode.resolvedCells[index] = found;
            return found;
          }
        }
      }
      if ("java.lang.Object".equals(searchClass.getName())) {
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sb.toString());
      }
      searchClass = searchClass.getSuperclass();
      // When there is no superclass, the search continues from the class resolved from a fixed
      // key.
      if (searchClass == null) {
        searchClass = resolveClass(231648859769269L);
      }
    }
  }
  
  /**
   * Matches on exact name and on type identity, so a field whose type is only a subtype or
   * supertype of the wanted type is not found.
   */
  private static Field findDeclaredField(final Class<?> owner, final String name, final Class<?> type) {
    final Field[] declaredFields = owner.getDeclaredFields();
    for (int i = 0; i < declaredFields.length; ++i) {
      if (declaredFields[i].getName().equals(name) && declaredFields[i].getType() == type) {
        return declaredFields[i];
      }
    }
    return null;
  }
  
  /**
   * Depth-first over an interface and its superinterfaces, checking each one's own declared fields
   * before going deeper.
   */
  private static Field findFieldRecursive(final Class owner, final String name, final Class type) {
    final Field declaredField = findDeclaredField(owner, name, type);
    if (declaredField != null) {
      return declaredField;
    }
    final Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; ++i) {
        final Field found = findFieldRecursive(interfaces[i], name, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
  
  // The decoded descriptor holds owner class, method name, parameter types and
  // finally the return type, separated by '\b'.
  private static Method resolveMethod(final long key) {
    Class[] parameterTypes = null;
    Class returnType = null;
    final int index = decodeIndex(key);
    final Object cached = TaggedNode.resolvedCells[index];
    if (!(cached instanceof String)) {
      return (Method)cached;
    }
    final String descriptor = TaggedNode.decodedStrings[index];
    final int ownerEnd = descriptor.indexOf(8);
    final Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
    final int nameStart = ownerEnd + 1;
    final int nameEnd = descriptor.indexOf(8, nameStart);
    final String methodName = descriptor.substring(nameStart, nameEnd);
    // Counts the '\b'-terminated type entries after the name, so the descriptor must end with
    // '\b'. Example: owner\bname\bA\bR\b gives typeCount 2, meaning one parameter A and return
    // type R; owner\bname\bR\b gives one type and no parameters.
    int typeCount = -1;
    int cursor = nameEnd;
    do {
      ++typeCount;
      ++cursor;
    } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
    parameterTypes = new Class[typeCount - 1];
    int typeStart = nameEnd + 1;
    for (int i = 0; i < typeCount; ++i) {
      final int typeEnd = descriptor.indexOf(8, typeStart);
      // Every entry passes through returnType, and only the first typeCount-1 are kept as
      // parameters. When the loop ends, returnType therefore holds the last entry.
      returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
      if (i < parameterTypes.length) {
        parameterTypes[i] = returnType;
      }
      typeStart = typeEnd + 1;
    }
    // The first pass walks the class chain using declared methods only. The second pass walks the
    // interfaces of each class in that chain.
    Class searchClass = ownerClass;
    while (true) {
      final Method declaredMethod = findDeclaredMethod(searchClass, methodName, returnType, parameterTypes.length, parameterTypes);
      if (declaredMethod != null) {
        TaggedNode.resolvedCells[index] = declaredMethod;
        return declaredMethod;
      }
      if ("java.lang.Object".equals(searchClass.getName())) {
        break;
      }
      searchClass = searchClass.getSuperclass();
      if (searchClass != null) {
        continue;
      }
      resolveClass(231648859769269L);
      break;
    }
    Class interfaceOwner = ownerClass;
    while (true) {
      final Class[] interfaces = interfaceOwner.getInterfaces();
      if (interfaces != null) {
        for (int j = 0; j < interfaces.length; ++j) {
          final Method found = findMethodRecursive(interfaces[j], methodName, returnType, parameterTypes.length, parameterTypes);
          if (found != null) {
            TaggedNode.resolvedCells[index] = found;
            return found;
          }
        }
      }
      if ("java.lang.Object".equals(interfaceOwner.getName())) {
        break;
      }
      interfaceOwner = interfaceOwner.getSuperclass();
      if (interfaceOwner != null) {
        continue;
      }
      // Like the field search, this pass continues from the fixed-key class when a superclass is
      // missing, and it stops at java.lang.Object.
      interfaceOwner = resolveClass(231648859769269L);
    }
    final StringBuffer sb = new StringBuffer();
    // The message lists the full wanted signature so a failed lookup shows which overload was
    // expected.
    sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
    int position = 0;
    while (position < parameterTypes.length) {
      sb.append(parameterTypes[position].getName());
      if (++position < parameterTypes.length) {
        sb.append(", ");
      }
    }
    sb.append(')');
    throw new RuntimeException(sb.toString());
  }
  
  private static Method findMethodRecursive(final Class<?> owner, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameterTypes) {
    final Method declaredMethod = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (declaredMethod != null) {
      return declaredMethod;
    }
    final Class<?>[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; ++i) {
        final Method found = findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
  
  /**
   * Requires an exact name, return type identity, the same parameter count and identical parameter
   * classes in order, so overloads differing only by subtypes never match.
   */
  private static Method findDeclaredMethod(final Class<?> owner, final String name, final Class<?> returnType, final int parameterCount, final Class<?>[] parameterTypes) {
    final Method[] declaredMethods = owner.getDeclaredMethods();
    for (int i = 0; i < declaredMethods.length; ++i) {
      if (declaredMethods[i].getName().equals(name)) {
        if (declaredMethods[i].getReturnType() == returnType) {
          final Class<?>[] candidateTypes = declaredMethods[i].getParameterTypes();
          if (candidateTypes.length == parameterCount) {
            boolean matches = true;
            for (int j = 0; j < parameterCount; ++j) {
              if (candidateTypes[j] != parameterTypes[j]) {
                matches = false;
                break;
              }
            }
            if (matches) {
              return declaredMethods[i];
            }
          }
        }
      }
    }
    return null;
  }
  
  // Links the call site to the resolved member on first use; the last argument is the member key.
  private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] arguments) {
    try {
      // The arguments are the real call arguments collected into an array, and the last one is the
      // long member key.
      final MethodHandle handle = resolveMemberHandle(lookup, site, name, type, (long)arguments[arguments.length - 1]);
      // After relinking, later calls on this site go straight to the member and skip resolution.
      // explicitCastArguments adapts the handle to the site's exact type.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // The first call is completed here by spreading the collected arguments into the freshly
      // resolved handle.
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }
    catch (Throwable t) {
      // rethrowUnchecked throws the original Throwable as-is, checked or not, so the member's own
      // exceptions reach the caller unwrapped.
      throw rethrowUnchecked(t);
    }
  }
  
  // The first character of the call-site name selects the kind of member handle.
  private static MethodHandle resolveMemberHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long key) {
    Field field = null;
    Method method = null;
    final char kind = name.charAt(0);
    try {
      MethodHandle target;
      // 'À', 'ä', 'Ø' and 'C' select an instance getter, instance setter, static getter and static
      // setter. Among the method kinds, 'b' is virtual, 'j' is static, and any other character
      // uses findSpecial with the declaring class as caller.
      if (kind == 'À' || kind == 'ä' || kind == 'Ø' || kind == 'C') {
        field = resolveField(key);
        final Class<?> declaringClass = field.getDeclaringClass();
        final String memberName = field.getName();
        final Class<?> fieldType = field.getType();
        if (kind == 'À') {
          target = lookup.findGetter(declaringClass, memberName, fieldType);
        }
        else if (kind == 'ä') {
          target = lookup.findSetter(declaringClass, memberName, fieldType);
        }
        else if (kind == 'Ø') {
          target = lookup.findStaticGetter(declaringClass, memberName, fieldType);
        }
        else {
          target = lookup.findStaticSetter(declaringClass, memberName, fieldType);
        }
      }
      else {
        method = resolveMethod(key);
        final Class<?> declaringClass = method.getDeclaringClass();
        final String memberName = method.getName();
        final MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 'b') {
          target = lookup.findVirtual(declaringClass, memberName, memberType);
        }
        else if (kind == 'j') {
          target = lookup.findStatic(declaringClass, memberName, memberType);
        }
        else {
          target = lookup.findSpecial(declaringClass, memberName, memberType, declaringClass);
        }
      }
      // Appends an ignored long parameter at the end, so the handle accepts the trailing key
      // argument the call site passes and its type lines up with the site.
      return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
    }
    catch (Exception ex) {
      final StringBuilder sb = new StringBuilder();
      // The message names the field or method resolved so far, or " null " if resolution itself
      // failed.
      sb.append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
      throw new RuntimeException(sb.toString());
    }
  }
  
  /**
   * The generic throws clause lets a checked Throwable escape without being declared. The
   * RuntimeException return type lets callers write throw in front of the call.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
    throw (T)thrown;
  }
  
  /**
   * Matches bootstrapInvoke's parameters: lookup, site, name, type and the collected argument
   * array, returning Object.
   */
  private static MethodType invokeBootstrapType() {
    final Class<?>[] array = new Class[5];
    array[0] = MethodHandles.Lookup.class;
    array[1] = MutableCallSite.class;
    array[2] = String.class;
    array[3] = MethodType.class;
    array[4] = Object[].class;
    return MethodType.methodType(Object.class, array);
  }
  
  private static MethodHandle invokeBootstrapHandle() {
    // Cell 0 keeps the bootstrap handle. If the lookup failed, the stored LinkageError is rethrown
    // by get() on every later call rather than retried.
    CallLinkage callLinkage = CallLinkage.cells.get(0);
    if (callLinkage == null) {
      try {
        callLinkage = CallLinkage.keep(0, MethodHandles.lookup().findStatic(TaggedNode.class, "", invokeBootstrapType()), null);
      }
      catch (ReflectiveOperationException cause) {
        callLinkage = CallLinkage.keep(0, null, CallLinkage.failure(cause));
      }
      catch (LinkageError throwable) {
        callLinkage = CallLinkage.keep(0, null, throwable);
      }
    }
    return (MethodHandle)callLinkage.get();
  }
  
  /**
   * The standard bootstrap shape of Lookup, String and MethodType returning CallSite, matching
   * bootstrapCallSite.
   */
  private static MethodType callSiteType() {
    final Class<?>[] array = new Class[3];
    array[0] = MethodHandles.Lookup.class;
    array[1] = String.class;
    array[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, array);
  }
  
  private static MethodHandle stringBootstrapHandle() {
    // Cell 2 keeps this handle on the same first-writer-wins terms as cell 0.
    CallLinkage callLinkage = CallLinkage.cells.get(2);
    if (callLinkage == null) {
      try {
        callLinkage = CallLinkage.keep(2, MethodHandles.lookup().findStatic(TaggedNode.class, "", callSiteType()), null);
      }
      catch (ReflectiveOperationException cause) {
        callLinkage = CallLinkage.keep(2, null, CallLinkage.failure(cause));
      }
      catch (LinkageError throwable) {
        callLinkage = CallLinkage.keep(2, null, throwable);
      }
    }
    return (MethodHandle)callLinkage.get();
  }
  
  /**
   * The (int, long) to String type is what linkedString's invokeExact needs; any mismatch would
   * throw WrongMethodTypeException.
   */
  private static MethodType stringSiteType() {
    final Class<?>[] array = new Class[2];
    array[0] = Integer.TYPE;
    array[1] = Long.TYPE;
    return MethodType.methodType(String.class, array);
  }
  
  private static String linkedString(final int id, final long key) {
    // Cell 1 keeps the shared call site. It is built once, and every later linkedString call
    // reuses its current target.
    CallLinkage callLinkage = CallLinkage.cells.get(1);
    if (callLinkage == null) {
      try {
        callLinkage = CallLinkage.keep(1, CallLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
      }
      catch (LinkageError throwable) {
        callLinkage = CallLinkage.keep(1, null, throwable);
      }
    }
    try {
      return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(id, key);
    }
    catch (Throwable t) {
      // pass rethrows whatever the target threw without wrapping it.
      throw CallLinkage.pass(t);
    }
  }
  
  /**
   * The initial target collects all call arguments into an Object[] and calls bootstrapInvoke with
   * lookup, this site, name and type bound in front. The first call therefore resolves and relinks
   * the site.
   */
  private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
    final MutableCallSite mutableCallSite = new MutableCallSite(type);
    try {
      final MethodHandle insertArguments = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, name, type);
      mutableCallSite.setTarget(MethodHandles.explicitCastArguments(insertArguments, type));
    }
    catch (Exception cause) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), cause);
    }
    return mutableCallSite;
  }
  
  static {
    initCaches();
  }
  
  /**
   * Runs from the static initializer, so the slots are filled before any key can be decoded. Slot
   * 1 is pre-resolved to int.class with its decoded name already set, which makes decodeIndex and
   * resolveClass skip it.
   */
  private static void initCaches() {
    final Object[] cells = TaggedNode.resolvedCells;
    cells[0] = "";
    cells[1] = Integer.TYPE;
    TaggedNode.decodedStrings[1] = "java/lang/Integer";
    cells[2] = "";
    cells[3] = "";
    cells[4] = "";
  }
  
  /**
   * A write-once cache of lazily created linkage objects, holding either a value or the
   * LinkageError that creating it raised.
   */
  private static final class CallLinkage
  {
    static final AtomicReferenceArray<CallLinkage> cells;
    final Object value;
    final LinkageError error;
    
    CallLinkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet makes the first stored entry win. A thread that loses the race returns the
     * winner's entry, success or failure, instead of its own.
     */
    static CallLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
      CallLinkage.cells.compareAndSet(cell, null, new CallLinkage(value, linkageError));
      return CallLinkage.cells.get(cell);
    }
    
    /**
     * A stored error is thrown on every call, so a failed link stays failed for the life of the
     * class.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * Runs a bootstrap handle and checks that the result is a CallSite whose target type equals
     * the requested type, array[2]. Errors pass through, and any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(final MethodHandle methodHandle, final Object... array) {
      try {
        final Object made = methodHandle.invokeWithArguments(array);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(array[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * Rejects a bootstrap that does not take a Lookup first and at least two parameters. The
     * identity handle on array[2] then casts the bootstrap result to the requested type.
     */
    static Object constant(final MethodHandle methodHandle, final Object... array) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    
    /**
     * A LinkageError cause is returned as is. Otherwise the exception maps to the matching error
     * type, IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
     * IncompatibleClassChangeError, with the original chained as cause.
     */
    static LinkageError failure(final ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError)ex.getCause();
      }
      IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
      }
      incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
      return incompatibleClassChangeError;
    }
    
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T)t;
    }
    
    static {
      // Three cells: 0 holds the invoke bootstrap handle, 1 the string call site and 2 the string
      // bootstrap handle.
      cells = new AtomicReferenceArray<CallLinkage>(3);
    }
  }
}
