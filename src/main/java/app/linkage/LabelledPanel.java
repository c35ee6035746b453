/*
 * A panel widget lays out three children (a text label, a shadow panel and a small shape node) and
 * forwards its callback and visibility to the shape node. Its label strings come from readString
 * and readString2, which invoke call sites that are linked lazily and kept in the shared
 * CallSiteLinkage.cells array. Two five-slot static tables, resolvedCache and decodedStrings, are
 * filled by the static initializer; decodeSlot XOR-decodes a slot's text once, and resolveClass,
 * resolveMethod and resolveField replace the cached text with the reflective object it names.
 * bootstrap builds a MutableCallSite whose first call runs bootstrapInvoke, which picks a field or
 * method handle by the first character of the call name, relinks the site to it and invokes it.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

class LabelledPanel extends CallbackWidget {
  /**
   * Shape node that is hidden at construction, toggled by show and hide, and given the same
   * callback as this widget.
   */
  private final ShapeNode label;

  /**
   * Text placed just to the right of the shadow panel and stretched to this widget's full height.
   */
  private final TextLabel6 textLabel;

  /**
   * Panel drawn near the left edge and centred vertically.
   */
  private final ShadowPanel panel;

  @Override
  public void setCallback(@Nullable Runnable task) {
    // The superclass and the shape node are both handed the same task, so a null task is also
    // passed to both.
    super.setCallback(task);
    label.setCallback(task);
  }

  /**
   * Events delivered to this widget are ignored here.
   */
  @Override
  public void onEvent(Event event) {}

  /**
   * Recomputes every child's position on each paint. The panel goes first because the text's x
   * depends on it. Example: x=0, y=0, width=200, height=40 with a 20x20 panel puts the panel at
   * (10,10) and the text at x=35, y=0 with height 40; the 14x8 shape node lands at x=200-14-8=178,
   * y=20-4=16.
   */
  @Override
  public void paint() {
    super.paint();
    panel.setX(getX() + 10.0);
    panel.setY(getY() + getHeight() / 2.0 - panel.getHeight() / 2.0);
    textLabel.setHeight(getHeight());
    textLabel.setX(panel.getX() + panel.getWidth() + 5.0);
    textLabel.setY(getY());
    label.setX(getX() + getWidth() - label.getWidth() - 8.0);
    label.setY(getY() + getHeight() / 2.0 - label.getHeight() / 2.0);
  }

  @Override
  public void show() {
    // Only the shape node is shown here; the text and the panel are not touched.
    label.setVisible(true);
  }

  @Override
  public void hide() {
    label.setVisible(false);
  }

  /**
   * The shape node's size is fixed here because paint reads its width and height to place it at
   * the right edge.
   */
  public LabelledPanel(ValueHandle type) {
    textLabel = new TextLabel6(type.getName(), readString(8168, 325810940074931L), 50.0, 0.8, Palette.TEXT, false);
    label = new ShapeNode(readString2(8169, 325810940074931L), 0.55, Palette.PRIMARY, Palette.SECONDARY);
    label.setHeight(8.0);
    label.setWidth(14.0);
    label.setFilled(false);
    label.setTextColor(Palette.TEXT);
    label.setCentered(true);
    label.setVisible(false);
    // Children are registered in this order: text, shape node, panel.
    panel = new ShadowPanel(type, false);
    addChildren(textLabel, label, panel);
  }

  /**
   * Per-slot cache: a slot holds either encoded text still waiting to be resolved or the Class,
   * Method or Field already resolved from it. Slot 1 starts out resolved.
   */
  private static final Object[] resolvedCache;

  /**
   * Decoded text for each slot, filled in lazily by decodeSlot; a non-null entry means that slot
   * has been decoded.
   */
  private static final String[] decodedStrings;

  /**
   * Signature (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same
   * parameter shape as bootstrapInvoke.
   */
  private static MethodType bootstrapType() {
    Class[] bootstrapTypes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(Object.class, bootstrapTypes);
  }

  /**
   * The handle is looked up once and stored in cell 0. A lookup failure is stored as a
   * LinkageError, so this call and every later one throws the same error from get.
   */
  private static MethodHandle lookupBootstrap() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        MethodType bootstrapType = bootstrapType();
        MethodHandle handle = MethodHandles.lookup().findStatic(LabelledPanel.class, "", bootstrapType);
        linkage = CallSiteLinkage.keep(0, handle, null);
      } catch (ReflectiveOperationException exception) {
        linkage = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(exception));
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(0, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
    try {
      // The last call argument is always the long key, because resolveHandle appends a dropped
      // long parameter at the end of the call type.
      long callKey = ((Long) args[args.length - 1]).longValue();
      MethodHandle target = resolveHandle(lookup, callSite, name, type, callKey);
      // Relinks the site so that later calls go straight to the resolved handle, with its
      // arguments cast to the call site's type.
      callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
      // For this first call the collected Object[] is spread back into separate arguments; the
      // trailing key fills the dropped long slot.
      MethodHandle invoker = target.asSpreader(Object[].class, args.length);
      return invoker.invoke(args);
    } catch ( Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * The unchecked cast lets any Throwable, checked or not, escape unwrapped. The declared return
   * type lets callers write throw rethrow(e).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * The initial target collects every call argument into an Object[] and prepends lookup, site,
   * name and type, so the first invocation reaches the delegate with the five arguments that
   * bootstrapType describes.
   */
  private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite callSite = new MutableCallSite(type);
    MethodHandle delegate = lookupBootstrap();
    try {
      delegate = delegate.asCollector(Object[].class, type.parameterCount());
      MethodHandle constructed = MethodHandles.insertArguments(delegate, 0, lookup, callSite, name, type);
      constructed = MethodHandles.explicitCastArguments(constructed, type);
      callSite.setTarget(constructed);
      return callSite;
    } catch (Exception e) {
      // The wrapped message has the form " : name : type", with the cause attached.
      StringBuffer message = new StringBuffer("");
      message.append(" : ").append(name).append(" : ").append(type.toString());
      throw new RuntimeException(message.toString(), e);
    }
  }

  // Decodes the slot's stored string once, with a key derived from the encoded value.
  private static int decodeSlot(long encoded) {
    // The top 18 bits select the slot; it must be below the table length of 5.
    int slot = (int) (encoded >>> 46);
    // An early return for a slot already decoded, so each slot is decoded at most once.
    if (decodedStrings[slot] != null)
      return slot;
    Object cached = resolvedCache[slot];
    // Slots that already hold a resolved object, such as slot 1's int.class, have nothing to
    // decode.
    if (!(cached instanceof String))
      return slot;
    // Bits 42 to 47 give a value from 0 to 63, which the switch maps to an offset from 0 to 63; 63
    // falls to the default branch.
    int keyShift = (int) (encoded >>> 42 & 63);
    int offset;
    switch(keyShift) {
      case 0:
        offset = 44;
        break;
      case 1:
        offset = 17;
        break;
      case 2:
        offset = 58;
        break;
      case 3:
        offset = 10;
        break;
      case 4:
        offset = 59;
        break;
      case 5:
        offset = 7;
        break;
      case 6:
        offset = 32;
        break;
      case 7:
        offset = 47;
        break;
      case 8:
        offset = 38;
        break;
      case 9:
        offset = 50;
        break;
      case 10:
        offset = 35;
        break;
      case 11:
        offset = 39;
        break;
      case 12:
        offset = 37;
        break;
      case 13:
        offset = 27;
        break;
      case 14:
        offset = 0;
        break;
      case 15:
        offset = 19;
        break;
      case 16:
        offset = 14;
        break;
      case 17:
        offset = 42;
        break;
      case 18:
        offset = 62;
        break;
      case 19:
        offset = 54;
        break;
      case 20:
        offset = 25;
        break;
      case 21:
        offset = 26;
        break;
      case 22:
        offset = 43;
        break;
      case 23:
        offset = 6;
        break;
      case 24:
        offset = 21;
        break;
      case 25:
        offset = 34;
        break;
      case 26:
        offset = 48;
        break;
      case 27:
        offset = 9;
        break;
      case 28:
        offset = 46;
        break;
      case 29:
        offset = 2;
        break;
      case 30:
        offset = 49;
        break;
      case 31:
        offset = 51;
        break;
      case 32:
        offset = 31;
        break;
      case 33:
        offset = 56;
        break;
      case 34:
        offset = 22;
        break;
      case 35:
        offset = 53;
        break;
      case 36:
        offset = 29;
        break;
      case 37:
        offset = 41;
        break;
      case 38:
        offset = 13;
        break;
      case 39:
        offset = 33;
        break;
      case 40:
        offset = 5;
        break;
      case 41:
        offset = 23;
        break;
      case 42:
        offset = 55;
        break;
      case 43:
        offset = 24;
        break;
      case 44:
        offset = 40;
        break;
      case 45:
        offset = 8;
        break;
      case 46:
        offset = 15;
        break;
      case 47:
        offset = 4;
        break;
      case 48:
        offset = 30;
        break;
      case 49:
        offset = 11;
        break;
      case 50:
        offset = 36;
        break;
      case 51:
        offset = 28;
        break;
      case 52:
        offset = 1;
        break;
      case 53:
        offset = 57;
        break;
      case 54:
        offset = 18;
        break;
      case 55:
        offset = 16;
        break;
      case 56:
        offset = 52;
        break;
      case 57:
        offset = 12;
        break;
      case 58:
        offset = 3;
        break;
      case 59:
        offset = 61;
        break;
      case 60:
        offset = 20;
        break;
      case 61:
        offset = 63;
        break;
      case 62:
        offset = 60;
        break;
      default:
        offset = 45;
        break;
    }
    // Six 7-bit groups, taken from bits 35 to 41 down to bits 0 to 6, each have the offset
    // subtracted and are wrapped into 0 to 127. Example: group 5 with offset 10 gives -5, which
    // becomes 123.
    int[] keyBytes = new int[6];
    for (int i = 0; i < 6; i++) {
      keyBytes[i] = (int) (encoded >>> 7 * (5 - i) & 127) - offset;
      if (keyBytes[i] < 0) {
        keyBytes[i] += 128;
      }
    }
    char[] data = ((String) cached).toCharArray();
    // Characters are XORed with the six key values in turn, so character 7 uses key value 1. A
    // zero key value stops decoding and leaves the remaining characters unchanged.
    for (int i = 0; i < data.length; i++) {
      int k = keyBytes[i % keyBytes.length];
      if (k == 0) break;
      data[i] ^= k;
    }
    // resolvedCache still holds the encoded text, so the resolve methods can tell this slot is not
    // yet resolved.
    decodedStrings[slot] = new String(data);
    return slot;
  }

  /**
   * Cell 1 keeps a CallSite made by the handle from bootstrapHandle, called with a fresh lookup,
   * an empty name and the (int,long)String type. site has already checked that the target's type
   * equals that type, which invokeExact requires.
   */
  private static String readString(int idx, long key) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodType methodType = stringType();
        MethodHandle resolver = bootstrapHandle();
        linkage = CallSiteLinkage.keep(1, CallSiteLinkage.site(resolver, MethodHandles.lookup(), "", methodType), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(1, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      MethodHandle handle = site.getTarget();
      return (String) handle.invokeExact(idx, key);
    } catch ( Throwable e) {
      // Throwables from the target pass through without wrapping.
      throw CallSiteLinkage.pass(e);
    }
  }

  /**
   * Cell 2 is shared by readString and readString2, so this handle is looked up once for both of
   * them.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
    if (linkage == null) {
      try {
        MethodType methodType = callSiteType();
        MethodHandle handle = MethodHandles.lookup().findStatic(LabelledPanel.class, "", methodType);
        linkage = CallSiteLinkage.keep(2, handle, null);
      } catch (ReflectiveOperationException exception) {
        linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(exception));
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The (Lookup, String, MethodType) to CallSite shape, which CallSiteLinkage.site checks the
   * result against.
   */
  private static MethodType callSiteType() {
    Class[] callSiteTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, callSiteTypes);
  }

  /**
   * The decoded text is loaded with Class.forName and the Class is stored in place of the text, so
   * the class is loaded only once per slot.
   */
  private static Class resolveClass(long encoded) {
    int slot = decodeSlot(encoded);
    Object cached = resolvedCache[slot];
    try {
      if (cached instanceof String) {
        String className = decodedStrings[slot];
        cached = Class.forName(className);
        resolvedCache[slot] = cached;
      }
    } catch (Exception e) {
      // A load failure surfaces as a RuntimeException carrying only the exception's text.
      throw new RuntimeException(e.toString());
    }
    return (Class) cached;
  }

  /**
   * Matches the name and the return and parameter types by identity; the first match in
   * getDeclaredMethods order wins, and null means none. parameterTypes needs at least
   * parameterCount entries.
   */
  private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method[] methods = owner.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (!method.getName().equals(name)) continue;
      if (method.getReturnType() != returnType) continue;
      Class[] types = method.getParameterTypes();
      if (types.length != parameterCount) continue;
      boolean match = true;
      for (int j = 0; j < parameterCount && match; j++) {
        if (types[j] != parameterTypes[j]) match = false;
      }
      if (match) return method;
    }
    return null;
  }

  /**
   * Searches the class's own declared methods, then its superinterfaces depth-first; superclasses
   * are not searched here.
   */
  private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
    Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
    if (method != null) {
      return method;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        method = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
        if (method != null) {
          return method;
        }
      }
    }
    return null;
  }

  /**
   * The decoded descriptor is owner key, method name, then type keys, each followed by '\b'; keys
   * are base-36 longs fed back into resolveClass.
   */
  private static Method resolveMethod(long encoded) {
    int slot = decodeSlot(encoded);
    Object cached = resolvedCache[slot];
    if (cached instanceof String) {
      String descriptor = decodedStrings[slot];
      int tokenStart = 0;
      int tokenEnd = descriptor.indexOf('\b');
      String ownerName = descriptor.substring(tokenStart, tokenEnd);
      Class owner = resolveClass(Long.parseLong(ownerName, 36));
      int typeStart = tokenEnd + 1;
      int typeEnd = descriptor.indexOf('\b', typeStart);
      String methodName = descriptor.substring(typeStart, typeEnd);
      int parameterCount = -1;
      int cursor = typeEnd;
      // Counts the type keys after the name. For "O\bN\bA\bB\bR\b" the loop ends with 3, of which
      // the first two are parameters and the last is the return type.
      while (true) {
        parameterCount++;
        cursor++;
        int next = descriptor.indexOf('\b', cursor);
        if (next <= -1) break;
        cursor = next;
      }
      int paramsLength = parameterCount - 1;
      Class[] parameterTypes = new Class[paramsLength];
      Class returnType = null;
      int current = typeEnd + 1;
      // Every key is resolved in order; the last one assigned stays in returnType.
      for (int i = 0; i < parameterCount; i++) {
        int separator = descriptor.indexOf('\b', current);
        String typeName = descriptor.substring(current, separator);
        returnType = resolveClass(Long.parseLong(typeName, 36));
        if (i < paramsLength) {
          parameterTypes[i] = returnType;
        }
        current = separator + 1;
      }
      // First pass: declared methods on the owner and then each superclass, ending after
      // java.lang.Object.
      Class resolvedOwner = owner;
      while (true) {
        Method method = findDeclaredMethod(resolvedOwner, methodName, returnType, paramsLength, parameterTypes);
        if (method != null) {
          resolvedCache[slot] = method;
          return method;
        }
        String objectName = resolvedOwner.getName();
        String ownerName2 = "java.lang.Object";
        if (objectName.equals(ownerName2)) break;
        resolvedOwner = resolvedOwner.getSuperclass();
        if (resolvedOwner == null) {
          resolveClass(218048801720529L);
          break;
        }
      }
      // Second pass: the interfaces of each class in the same chain, searched through
      // findMethodInHierarchy.
      resolvedOwner = owner;
      while (true) {
        Class[] interfaces = resolvedOwner.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            Method method2 = findMethodInHierarchy(interfaces[i], methodName, returnType, paramsLength, parameterTypes);
            if (method2 != null) {
              resolvedCache[slot] = method2;
              return method2;
            }
          }
        }
        String objectName = resolvedOwner.getName();
        String ownerName2 = "java.lang.Object";
        if (objectName.equals(ownerName2)) break;
        resolvedOwner = resolvedOwner.getSuperclass();
        if (resolvedOwner == null) {
          resolvedOwner = resolveClass(218048801720529L);
        }
      }
      // The message has the form "NoSuchMethodException in owner ret name(A, B)".
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < paramsLength; ) {
        message.append(parameterTypes[i].getName());
        if (++i < paramsLength) {
          message.append(", ");
        }
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    }
    // On later calls the cached Method is returned without decoding or searching again.
    return (Method) cached;
  }

  /**
   * Returns the first declared field whose name matches and whose type is identical; otherwise
   * null.
   */
  private static Field findDeclaredField(Class owner, String name, Class returnType) {
    Field[] fields = owner.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      if (!field.getName().equals(name)) continue;
      if (field.getType() == returnType) return field;
    }
    return null;
  }

  private static Field findFieldInHierarchy(Class owner, String name, Class returnType) {
    Field field = findDeclaredField(owner, name, returnType);
    if (field != null) {
      return field;
    }
    Class[] interfaces = owner.getInterfaces();
    if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
        field = findFieldInHierarchy(interfaces[i], name, returnType);
        if (field != null) {
          return field;
        }
      }
    }
    return null;
  }

  /**
   * The descriptor is owner key '\b' field name '\b' type key; the type key runs to the end of the
   * string.
   */
  private static Field resolveField(long encoded) {
    int slot = decodeSlot(encoded);
    Object cached = resolvedCache[slot];
    if (cached instanceof String) {
      String descriptor = decodedStrings[slot];
      int tokenStart = 0;
      int tokenEnd = descriptor.indexOf('\b');
      String ownerName = descriptor.substring(tokenStart, tokenEnd);
      Class owner = resolveClass(Long.parseLong(ownerName, 36));
      tokenStart = tokenEnd + 1;
      tokenEnd = descriptor.indexOf('\b', tokenStart);
      String fieldName = descriptor.substring(tokenStart, tokenEnd);
      tokenStart = tokenEnd + 1;
      String typeName = descriptor.substring(tokenStart);
      Class type = resolveClass(Long.parseLong(typeName, 36));
      Class resolvedOwner = owner;
      // At each class in the chain, declared fields are checked first and then that class's
      // interfaces, before moving to the superclass.
      while (true) {
        Field field = findDeclaredField(resolvedOwner, fieldName, type);
        if (field != null) {
          resolvedCache[slot] = field;
          return field;
        }
        Class[] interfaces = resolvedOwner.getInterfaces();
        if (interfaces != null) {
          for (int i = 0; i < interfaces.length; i++) {
            field = findFieldInHierarchy(interfaces[i], fieldName, type);
            if (field != null) {
              resolvedCache[slot] = field;
              return field;
            }
          }
        }
        String objectName = resolvedOwner.getName();
        String ownerName2 = "java.lang.Object";
        if (objectName.equals(ownerName2)) break;
        resolvedOwner = resolvedOwner.getSuperclass();
        if (resolvedOwner == null) {
          resolvedOwner = resolveClass(218048801720529L);
        }
      }
      StringBuffer message = new StringBuffer();
      message.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
      throw new RuntimeException(message.toString());
    }
    return (Field) cached;
  }

  // The first character of the call name selects the kind of member access.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long encoded) {
    char opCode = name.charAt(0);
    Method method = null;
    Field field = null;
    try {
      MethodHandle handle;
      // These four characters select an instance getter, instance setter, static getter or static
      // setter for the resolved field.
      if (opCode == '\u00f9' || opCode == 'W' || opCode == '\u00da' || opCode == 'p') {
        field = resolveField(encoded);
        Class owner = field.getDeclaringClass();
        String fieldName = field.getName();
        Class fieldType = field.getType();
        if (opCode == '\u00f9') {
          handle = lookup.findGetter(owner, fieldName, fieldType);
        } else if (opCode == 'W') {
          handle = lookup.findSetter(owner, fieldName, fieldType);
        } else if (opCode == '\u00da') {
          handle = lookup.findStaticGetter(owner, fieldName, fieldType);
        } else {
          handle = lookup.findStaticSetter(owner, fieldName, fieldType);
        }
      } else {
        method = resolveMethod(encoded);
        Class owner = method.getDeclaringClass();
        String methodName = method.getName();
        Class methodReturnType = method.getReturnType();
        Class parameterTypes[] = method.getParameterTypes();
        MethodType methodType = MethodType.methodType(methodReturnType, parameterTypes);
        if (opCode == '\u00e7') {
          handle = lookup.findVirtual(owner, methodName, methodType);
        } else if (opCode == 'Q') {
          handle = lookup.findStatic(owner, methodName, methodType);
        } else {
          handle = lookup.findSpecial(owner, methodName, methodType, owner);
        }
      }
      // An ignored long is added as the last parameter so the handle takes the call site's
      // trailing key. Example: handle (Owner)void with call type (Object,long)void becomes
      // (Owner,long)void.
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{long.class});
      return handle;
    } catch (Exception e) {
      StringBuilder sb = new StringBuilder();
      // The message names the field or method that failed, or " null " if neither was resolved.
      sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
          .append(e.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  /**
   * The (int,long)String type, which matches readString's parameters and the invokeExact calls.
   */
  private static MethodType stringType() {
    Class[] stringTypes = new Class[]{int.class, long.class};
    return MethodType.methodType(String.class, stringTypes);
  }

  /**
   * The same as readString but with its own call site in cell 3; it shares the handle in cell 2.
   */
  private static String readString2(int idx, long key) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
    if (linkage == null) {
      try {
        MethodType methodType = stringType();
        MethodHandle handle = bootstrapHandle();
        linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(handle, MethodHandles.lookup(), "", methodType), null);
      } catch (LinkageError error) {
        linkage = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linkage.get();
      MethodHandle handle = site.getTarget();
      return (String) handle.invokeExact(idx, key);
    } catch ( Throwable e) {
      throw CallSiteLinkage.pass(e);
    }
  }

  static {
    // The tables must exist before initStrings writes to them, and their size of 5 must cover
    // every slot index in use.
    resolvedCache = new Object[5];
    decodedStrings = new String[5];
    initStrings();
  }

  /**
   * One linkage outcome: either a value or the LinkageError that prevented it.
   */
  private static final class CallSiteLinkage {

    final Object value;

    final LinkageError error;

    static CallSiteLinkage keep(int idx, Object objectValue, LinkageError failure) {
      // compareAndSet installs a record only into an empty cell, so threads that race all get the
      // first stored record back, not necessarily their own.
      cells.compareAndSet(idx, null, new CallSiteLinkage(objectValue, failure));
      return cells.get(idx);
    }

    /**
     * Invokes the handle with (lookup, name, type) and requires a CallSite whose target type
     * equals args[2]. Errors propagate as they are; other throwables become a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return (CallSite) result;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        // The handle needs at least two parameters, the first of type Lookup; the result is then
        // cast to the class given in args[2].
        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result = handle.invokeWithArguments(args);
        return MethodHandles.identity((Class) args[2]).invoke(result);
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Rethrows the stored error on every call, so a failed link fails the same way each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Four cells: 0 for the handle from lookupBootstrap, 1 for readString's site, 2 for the handle
     * from bootstrapHandle, 3 for readString2's site.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

    /**
     * An existing LinkageError cause is returned as it is. Otherwise a later matching check
     * overrides the earlier one (for example NoSuchFieldException becomes NoSuchFieldError), and
     * anything unmatched becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        mapped = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        mapped = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        mapped = new NoSuchFieldError(error.getMessage());
      }
      // The cause is the original's own cause if it has one, otherwise the original exception.
      mapped.initCause(error.getCause() != null ? error.getCause() : error);
      return mapped;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
  }

  private static void initStrings() {
    // Slot 0 holds encoded text, and slot 1 is already resolved with its name preset, so
    // decodeSlot skips it. Slots 2 to 4 hold String entries that are decoded on first use.
    resolvedCache[0] = "=7\"";
    resolvedCache[1] = int.class;
    decodedStrings[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }
}
