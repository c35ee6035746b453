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
 * <p> 切换选项 </p>
 */
public class ToggleBox extends ActionButton {

  private boolean enabled = false;

  private String label;

  private ToolPanel model;

  @Override
  public void refresh() {
    if (model != null)
      if (model.isOpen()) {
        sideButton.setVisible(false);
        model.setX(getX());
        model.setY(getY());
        return;
      } else {
        model = null;
        getParentPanel().relayout();
      }

    sideButton.setVisible(true);
    if (enabled) {
      setCaption("");
      setTextColor(Palette.activeColor);
      setText(resolveString0(4184, 298247267300946L));
      sideButton.setCaption(resolveString1(4185, 298247267300946L));
      setActive(false);
    } else {
      setTextColor(Palette.inactiveColor);
      setText(resolveString2(4186, 298247267300946L));
      sideButton.setCaption(resolveString3(4187, 298247267300946L));
      setActive(true);
    }
    super.refresh();
  }

  @Override
  public double getWidth() {
    return 110.0D;
  }

  @Override
  public void toggle() {
    if (!enabled)
      if (hasInputText()) label = getInputText();
      else {
        setCaption("");
        return;
      }
    enabled ^= true;
    overlayColor = enabled ? Palette.selectedColor : null;
  }

  @Override
  public double getHeight() {
    return model != null ? model.getSize() : 20.0d;
  }

  public ToggleBox(GameStage menu) {
    super("");
    sideButton.setCaption(resolveString4(4183, 298247267300946L));
    addListener(new ToggleHandler(this, menu));
    sideButton.addClickListener(new TaskRunner(this, menu));
  }

  private static final String[] names;
  private static final Object[] cache = new Object[5];
  static {
    names = new String[5];
    initTables();
  }
  private static void initTables() {
    Object[] S = cache;
    S[0] = "";
    S[1] = int.class;
    names[1] = "java/lang/Integer";
    S[2] = "";
    S[3] = "";
    S[4] = "";
  }

  private static Class resolveClass(long key) {
    Class type = null;
    int index = decodeIndex(key);
    Object entry = cache[index];
    try {
      if (entry instanceof String) {
        type = Class.forName(names[index]);
        cache[index] = type;
        return type;
      }
    } catch (Exception exc) {
      throw new RuntimeException(exc.toString());
    }
    return (Class)entry;
  }

  // Descriptor layout: owner, name, parameter types and return type, separated by '\b'
  private static Method resolveMethod(long key) {
    int index = decodeIndex(key);
    Object entry = cache[index];
    if (entry instanceof String) {
      String descriptor = names[index];
      int pos = 0;
      int mark = descriptor.indexOf((int)'\b');
      Class owner = resolveClass(Long.parseLong(descriptor.substring(pos, mark), 30 + 6));
      pos = mark;
      mark = descriptor.indexOf((int)'\b', pos + 1);
      String name = descriptor.substring(pos + 1, mark);
      pos = mark;
      int count = -1;
      do {count++; pos++;} while ((pos = descriptor.indexOf((int)'\b', pos)) > -1);
      Class[] parameterTypes = new Class[count - 1];
      Class returnType = null;
      mark = mark + 1;
      for (count = 0; count < parameterTypes.length + 1; count++) {
        pos = descriptor.indexOf((int)'\b', mark);
        returnType = resolveClass(Long.parseLong(descriptor.substring(mark, pos), 24 + 12));
        if (count < parameterTypes.length) parameterTypes[count] = returnType;
        mark = pos + 1;
      }
      for (Class<?> current = (Class)owner;;) {
        Method found = declaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);
        if (found != null) {
          cache[index] = found;
          return found;
        } else if (current.getName().equals("java.lang.Object")) break;
        else if ((current = current.getSuperclass()) == null) {
          current = resolveClass(215622508793367L);
          break;
        }
      }
      for (Class<?> current = (Class)owner;;) {
        Class[] interfaces;
        if ((interfaces = current.getInterfaces()) != null)
          for (int i = 0; i < interfaces.length; i++) {
            Method found = findMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
            if (found != null) {
              cache[index] = found;
              return found;
            }
          }
        if (current.getName().equals("java.lang.Object")) break;
        if ((current = current.getSuperclass()) == null) current = resolveClass(215622508793367L);
      }
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      count = 0;
      for (; count < parameterTypes.length;) {
        message.append(parameterTypes[count].getName());
        if (++count < parameterTypes.length) message.append(", ");
      }
      message.append(')');
      throw new RuntimeException(message.toString());
    } else return (Method)entry;
  }

  private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] parameterTypes) {
    Method found;
    if ((found = declaredMethod(owner, name, returnType, count, parameterTypes)) != null) return found;
    Class<?>[] interfaces;
    if ((interfaces = owner.getInterfaces()) != null)
      for (int i = 0; i < interfaces.length; i++) {
        if ((found = findMethod(interfaces[i], name, returnType, count, parameterTypes)) != null) return found;
      }
    return null;
  }

  private static Method declaredMethod(Class owner, String name, Class returnType, int count, Class[] parameterTypes) {
    methods:
    for (Method method : owner.getDeclaredMethods()) {
      if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
      Class<?>[] types = method.getParameterTypes();
      if (types.length != count) continue;
      for (int i = 0; i < count; i++) if (types[i] != parameterTypes[i]) continue methods;
      return method;
    }
    return null;
  }

  private static MethodHandle bootstrapHandle() {
    LinkageCell l = LinkageCell.cells.get(0);
    if (l == null) try {
      l = LinkageCell.keep(0, MethodHandles.lookup()
        .findStatic(ToggleBox.class, "", bootstrapType()), null);
    } catch (ReflectiveOperationException exc) {
      l = LinkageCell.keep(0, null, LinkageCell.failure(exc));
    } catch (LinkageError err) {
      l = LinkageCell.keep(0, null, err);
    }
    return (MethodHandle) l.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] ps = (Class<?>[]) new Class[5];
    ps[0] = MethodHandles.Lookup.class;
    ps[1] = MutableCallSite.class;
    ps[2] = String.class;
    ps[3] = MethodType.class;
    ps[4] = Object[].class;
    return MethodType.methodType(Object.class, ps);
  }

  private static MethodHandle bootstrapSite() {
    LinkageCell l = LinkageCell.cells.get(2);
    if (l == null) try {
      l = LinkageCell.keep(2, MethodHandles.lookup()
        .findStatic(ToggleBox.class, "", siteType()), null);
    } catch (ReflectiveOperationException exc) {
      l = LinkageCell.keep(2, null, LinkageCell.failure(exc));
    } catch (LinkageError err) {
      l = LinkageCell.keep(2, null, err);
    }
    return (MethodHandle) l.get();
  }

  private static MethodType siteType() {
    Class<?>[] ps = (Class<?>[]) new Class[3];
    ps[0] = MethodHandles.Lookup.class;
    ps[1] = String.class;
    ps[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, ps);
  }

  private static MethodType stringSiteType() {
    Class<?>[] ps = (Class<?>[]) new Class[2];
    ps[0] = int.class;
    ps[1] = long.class;
    return MethodType.methodType(String.class, ps);
  }

  private static String resolveString0(int id, long key) {
    LinkageCell l = LinkageCell.cells.get(1);
    if (l == null) try {
      l = LinkageCell.keep(1, LinkageCell.site(bootstrapSite(), MethodHandles.lookup(),
        "", stringSiteType()), null);
    } catch (LinkageError err) {
      l = LinkageCell.keep(1, null, err);
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(id, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String resolveString3(int id, long key) {
    LinkageCell l = LinkageCell.cells.get(5);
    if (l == null) try {
      l = LinkageCell.keep(5, LinkageCell.site(bootstrapSite(), MethodHandles.lookup(),
        "", stringSiteType()), null);
    } catch (LinkageError err) {
      l = LinkageCell.keep(5, null, err);
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(id, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String resolveString4(int id, long key) {
    LinkageCell l = LinkageCell.cells.get(6);
    if (l == null) try {
      l = LinkageCell.keep(6, LinkageCell.site(bootstrapSite(), MethodHandles.lookup(),
        "", stringSiteType()), null);
    } catch (LinkageError err) {
      l = LinkageCell.keep(6, null, err);
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(id, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String resolveString2(int id, long key) {
    LinkageCell l = LinkageCell.cells.get(4);
    if (l == null) try {
      l = LinkageCell.keep(4, LinkageCell.site(bootstrapSite(), MethodHandles.lookup(),
        "", stringSiteType()), null);
    } catch (LinkageError err) {
      l = LinkageCell.keep(4, null, err);
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(id, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String resolveString1(int id, long key) {
    LinkageCell l = LinkageCell.cells.get(3);
    if (l == null) try {
      l = LinkageCell.keep(3, LinkageCell.site(bootstrapSite(), MethodHandles.lookup(),
        "", stringSiteType()), null);
    } catch (LinkageError err) {
      l = LinkageCell.keep(3, null, err);
    }
    try {
      return (String) ((CallSite) l.get()).getTarget().invokeExact(id, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static LinkageCell keep(int index, Object value, LinkageError error) {
      LinkageCell cell = new LinkageCell(value, error);
      cells.compareAndSet(index, null, cell);
      return cells.get(index);
    }
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
    static Object site(MethodHandle bootstrap, Object ... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(MethodHandle bootstrap, Object ... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle converter = MethodHandles.identity((Class<?>) args[2]);
        Object result = bootstrap.invokeWithArguments(args);
        return converter.invoke(result);
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static LinkageError failure(ReflectiveOperationException exc) {
      if (exc.getCause() instanceof LinkageError) {
        return (LinkageError) exc.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(exc.getMessage());
      if (exc instanceof IllegalAccessException)
        err = new IllegalAccessError(exc.getMessage());
      if (exc instanceof NoSuchMethodException)
        err = new NoSuchMethodError(exc.getMessage());
      if (exc instanceof NoSuchFieldException)
        err = new NoSuchFieldError(exc.getMessage());
      err.initCause(exc.getCause() == null ? exc : exc.getCause());
      return err;
    }
  }

  private static Field findField(Class owner, String name, Class type) {
    Field found;
    if ((found = declaredField(owner, name, type)) != null) return found;
    Class<?>[] interfaces;
    if ((interfaces = owner.getInterfaces()) != null)
      for (int i = 0; i < interfaces.length; i++) {
        if ((found = findField(interfaces[i], name, type)) != null) return found;
      }
    return null;
  }

  private static Field declaredField(Class owner, String name, Class type) {
    for (Field field : owner.getDeclaredFields()) if (field.getName().equals(name) && field.getType() == type) return field;
    return null;
  }

  // Decodes the table entry at the slot held in the top bits of the key, using a 6-char mask derived from the key
  private static int decodeIndex(long key) {
    int index = (int) (key >>> 34 + 12);
    if (names[index] != null) return index;
    Object entry = cache[index];
    if (!(entry instanceof String)) return index;
    long offset = 0L;
    char[] mask = new char[6];
    switch ((int) (key >>> 42) & 63) {
      case 0:
        offset = 22L;
        break;
      case 1:
        offset = 48L;
        break;
      case 2:
        offset = 29L;
        break;
      case 3:
        offset = 60L;
        break;
      case 4:
        offset = 27L;
        break;
      case 5:
        offset = 46L;
        break;
      case 6:
        offset = 25L;
        break;
      case 7:
        offset = 14L;
        break;
      case 8:
        offset = 39L;
        break;
      case 9:
        offset = 31L;
        break;
      case 10:
        offset = 62L;
        break;
      case 11:
        offset = 6L;
        break;
      case 12:
        offset = 50L;
        break;
      case 13:
        offset = 9L;
        break;
      case 14:
        offset = 55L;
        break;
      case 15:
        offset = 10L;
        break;
      case 16:
        offset = 17L;
        break;
      case 17:
        offset = 8L;
        break;
      case 18:
        offset = 23L;
        break;
      case 19:
        offset = 38L;
        break;
      case 20:
        offset = 5L;
        break;
      case 21:
        offset = 43L;
        break;
      case 22:
        offset = 28L;
        break;
      case 23:
        offset = 33L;
        break;
      case 24:
        offset = 51L;
        break;
      case 25:
        offset = 54L;
        break;
      case 26:
        offset = 12L;
        break;
      case 27:
        offset = 30L;
        break;
      case 28:
        offset = 44L;
        break;
      case 29:
        offset = 16L;
        break;
      case 30:
        offset = 41L;
        break;
      case 31:
        offset = 21L;
        break;
      case 32:
        offset = 52L;
        break;
      case 33:
        offset = 37L;
        break;
      case 34:
        offset = 36L;
        break;
      case 35:
        offset = 19L;
        break;
      case 36:
        offset = 59L;
        break;
      case 37:
        offset = 11L;
        break;
      case 38:
        offset = 63L;
        break;
      case 39:
        offset = 7L;
        break;
      case 40:
        offset = 42L;
        break;
      case 41:
        offset = 45L;
        break;
      case 42:
        offset = 20L;
        break;
      case 43:
        offset = 1L;
        break;
      case 44:
        offset = 26L;
        break;
      case 45:
        offset = 2L;
        break;
      case 46:
        offset = 58L;
        break;
      case 47:
        offset = 4L;
        break;
      case 48:
        offset = 13L;
        break;
      case 49:
        offset = 0L;
        break;
      case 50:
        offset = 56L;
        break;
      case 51:
        offset = 47L;
        break;
      case 52:
        offset = 24L;
        break;
      case 53:
        offset = 3L;
        break;
      case 54:
        offset = 18L;
        break;
      case 55:
        offset = 32L;
        break;
      case 56:
        offset = 49L;
        break;
      case 57:
        offset = 34L;
        break;
      case 58:
        offset = 61L;
        break;
      case 59:
        offset = 15L;
        break;
      case 60:
        offset = 35L;
        break;
      case 61:
        offset = 40L;
        break;
      case 62:
        offset = 57L;
        break;
      default:
        offset = 53L;
        break;
    }
    long shift = offset;
    for (int i = 0; i < 6; i++) {
      char c;
      if ((c = (char) (((key >>> 7 * (5 - i) & 127L) - shift < 0L) ? (128L + ((key >>> 7 * (5 - i) & 127L) - shift)) : ((key >>> 7 * (5 - i) & 127L) - shift))) != '\0') mask[i] = c;
    }
    char[] chars = ((String) entry).toCharArray();
    for (int i = 0; i < chars.length; i++) if ((shift = mask[i % mask.length]) == 0) break; else chars[i] ^= shift;
    names[index] = String.valueOf(chars);
    return index;
  }

  // The first character of the name selects the handle kind: field getter/setter (static or not) or method call
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
    char kind = name.charAt(0);
    Field field = null;
    Method method = null;
    MethodHandle handle = null;
    try {
      if (kind != 249 && kind != 36 && kind != 120 && kind != 88) {
        Class owner = (method = resolveMethod(key)).getDeclaringClass();
        String memberName = method.getName();
        MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
        if (kind == 162) handle = lookup.findVirtual(owner, memberName, methodType);
        else if (kind == 203) handle = lookup.findStatic(owner, memberName, methodType);
        else handle = lookup.findSpecial(owner, memberName, methodType, owner);
      } else {
        Class owner = (field = resolveField(key)).getDeclaringClass();
        String memberName = field.getName();
        Class fieldType = field.getType();
        if (kind == 249) handle = lookup.findGetter(owner, memberName, fieldType);
        else if (kind == 36) handle = lookup.findSetter(owner, memberName, fieldType);
        else if (kind == 120) handle = lookup.findStaticGetter(owner, memberName, fieldType);
        else handle = lookup.findStaticSetter(owner, memberName, fieldType);
      }
      return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
    } catch (Exception exc) {
      StringBuilder sb = new StringBuilder();
      sb.append(exc.getClass().getName())
        .append(" : ")
        .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
        .append(" : ")
        .append(exc.toString());
      throw new RuntimeException(sb.toString());
    }
  }

  private static Field resolveField(long key) {
    int index = decodeIndex(key);
    Object entry = cache[index];
    if (entry instanceof String) {
      String descriptor = names[index];
      int pos = 0;
      int mark = descriptor.indexOf('\b');
      Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(pos, mark), 36));
      pos = mark;
      mark = descriptor.indexOf('\b', pos + 1);
      String name = descriptor.substring(pos + 1, mark);
      pos = mark + 1;
      Class<?> type = resolveClass(Long.parseLong(descriptor.substring(pos), 36));
      Class<?> current;
      for (current = owner;;) {
        Field found;
        if ((found = declaredField(current, name, type)) != null) {
          cache[index] = found;
          return found;
        }
        Class<?>[] interfaces;
        if ((interfaces = current.getInterfaces()) != null)
          for (int i = 0; i < interfaces.length; i++) {
            Field inherited;
            if ((inherited = findField(interfaces[i], name, type)) != null) {
              cache[index] = inherited;
              return inherited;
            }
          }
        if (current.getName().equals("java.lang.Object")) break;
        if ((current = current.getSuperclass()) == null) current = resolveClass(215622508793367L);
      }
      StringBuffer message = new StringBuffer();
      message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
      throw new RuntimeException(message.toString());
    } else return (Field)entry;
  }

  // The last argument carries the key that selects the member to link
  private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      long key = ((Long)args[args.length - 1]).longValue();
      MethodHandle handle = resolveHandle(lookup, site, name, type, key);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  static boolean isEnabled(ToggleBox box) {
    return box.enabled;
  }

  static String getLabel(ToggleBox box) {
    return box.label;
  }

  static ToolPanel getModel(ToggleBox box) {
    return box.model;
  }

  static ToolPanel setModel(ToggleBox box, ToolPanel panel) {
    box.model = panel;
    return panel;
  }

  private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
    } catch (Exception exc) {
      throw new RuntimeException((String)new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), exc);
    }
    return site;
  }

  private static HookException checked(HookException exc) {
    return exc;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
