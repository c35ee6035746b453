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

public class MainScreen extends MovableEntity {

    private ModuleSearchPanel screen;
    private ItemSelector itemSelector;

    private TextLabel2 leftPanel = new TextLabel2(resolveStringA(8028, 351033632593941L), 0.9);
    private DotWidget rightPanel;
    private TextLabel2 toolbar;
    public MainScreen(ModuleSearchPanel searchPanel) {
        super(searchPanel);
        toolbar = new IconView(resolveStringB(8029, 351033632593941L));
        rightPanel = new DotWidget(resolveStringC(8030, 351033632593941L));
        itemSelector = new ItemSelector(this);
        screen = searchPanel;
        setInteractive(true);

        leftPanel.addListener(() -> {
            ModuleManager2.activeScreen = itemSelector;
        });

        rightPanel.addListener(() -> {
            itemSelector.setQuery("");
            searchPanel.select(null);
        });

        toolbar.addListener(() -> {
            itemSelector.setQuery("");
            syncModel();
          
                if (MenuScreen3.verbose) {
                    ModuleManager2.getModule(StatusOverlay3.class).activate();
                } else {
                     ModuleManager2.getModule(TitledEntity.class).activate();
                }
            ModuleManager2.instance.switchTo(ModuleManager2.menuGroup);
        });

        SortOptions list = new SortOptions();
        list.setComparator(null);
        itemSelector.setSortOptions(list);
        attach(leftPanel, rightPanel, itemSelector, toolbar);

    }

    @Override
    public double getHeight() {
        return 16;
    }

    @Override
    public void setScale(double scale) {
        super.setScale(scale);
    }

    @Override
    public void refresh() {
        getHolder().invalidate();
    }

    public void syncModel() {
        screen.select(null);
        ModuleManager2.getModule(ModuleSearchPanel.class).searchAndRun(itemSelector.getSelected());
    }


    public void reload() {
        itemSelector.setQuery("");
        syncModel();
    }

    public TextLabel2 getToolbar() {
        return toolbar;
    }

    
    @Override
     public  void onReset() {}
    
    @Override
     public  void onEvent(Event event) {}
    
    @Override
     public  void onDetach() {}
    
    private static final Object[] linkCache = new Object[((4+1))];private static final String[] stringCache = new String[((4+1))];private static String resolveStringA(int id, long key) {
     LinkCell linked = LinkCell.cells.get(0);
     if (linked == null) {
      try {
       linked = LinkCell.keep(0, LinkCell.site(bootstrapHandleA(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
       linked = LinkCell.keep(0, null, error);
      }
     }
     try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
     } catch (Throwable thrown) {
      throw LinkCell.pass(thrown);
     }
    }
    
    private static String resolveStringB(int id, long key) {
     LinkCell linked = LinkCell.cells.get(2);
     if (linked == null) {
      try {
       linked = LinkCell.keep(2, LinkCell.site(bootstrapHandleA(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
       linked = LinkCell.keep(2, null, error);
      }
     }
     try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
     } catch (Throwable thrown) {
      throw LinkCell.pass(thrown);
     }
    }
    
    private static String resolveStringC(int id, long key) {
     LinkCell linked = LinkCell.cells.get(3);
     if (linked == null) {
      try {
       linked = LinkCell.keep(3, LinkCell.site(bootstrapHandleA(), MethodHandles.lookup(), "", stringSiteType()), null);
      } catch (LinkageError error) {
       linked = LinkCell.keep(3, null, error);
      }
     }
     try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
     } catch (Throwable thrown) {
      throw LinkCell.pass(thrown);
     }
    }
    
    private static MethodHandle bootstrapHandleA() {
     LinkCell linked = LinkCell.cells.get(1);
     if (linked == null) {
      try {
       linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(MainScreen.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
       linked = LinkCell.keep(1, null, LinkCell.failure(error));
      } catch (LinkageError error) {
       linked = LinkCell.keep(1, null, error);
      }
     }
     return (MethodHandle) linked.get();
    }
    
    private static MethodHandle bootstrapHandleB() {
     LinkCell linked = LinkCell.cells.get(4);
     if (linked == null) {
      try {
       linked = LinkCell.keep(4, MethodHandles.lookup().findStatic(MainScreen.class, "", callSiteType()), null);
      } catch (ReflectiveOperationException error) {
       linked = LinkCell.keep(4, null, LinkCell.failure(error));
      } catch (LinkageError error) {
       linked = LinkCell.keep(4, null, error);
      }
     }
     return (MethodHandle) linked.get();
    }
    
    private static MethodType callSiteType() {
     Class<?>[] parameterTypes = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
     return MethodType.methodType(Object.class, parameterTypes);
    }
    
    private static MethodType bootstrapType() {
     Class<?>[] parameterTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
     return MethodType.methodType(CallSite.class, parameterTypes);
    }
    
    private static MethodType stringSiteType() {
     Class<?>[] parameterTypes = new Class<?>[] {int.class, long.class};
     return MethodType.methodType(String.class, parameterTypes);
    }
    
    // Loads the class named by the decoded entry and caches it in place of the name
    private static Class loadClass(long key) {
     int index = decodeStringIndex(key);
     Object cached = linkCache[index];
     try {
      if (cached instanceof String) {
       Class resolved = Class.forName(stringCache[index]);
       linkCache[index] = resolved;
       return resolved;
      }
      return (Class) cached;
     } catch (Exception e) {
      throw new RuntimeException(e.toString());
     }
    }
    
    static {
     initStringTable();
    }
    
    private static void initStringTable() {
     Object decoded = "";
     linkCache[0] = decoded;
     linkCache[1] = int.class;
     stringCache[1] = "java/lang/Integer";
     decoded = "";
     linkCache[2] = decoded;
     decoded = "";
     linkCache[3] = decoded;
     decoded = "";
     linkCache[4] = decoded;
    }
    
    // The top bits of the key select the slot, the lower bits hold the XOR key for its text
    private static int decodeStringIndex(long key) {
     int index = (int)(key >>> 46);
     if (stringCache[index] != null) {
      return index;
     }
     Object cached = linkCache[index];
     if (!(cached instanceof String)) {
      return index;
     }
     int mask;
     switch ((int)((key >>> 42) & 0x3f)) {
      case 0:
       mask = 51;
       break;
      case 1:
       mask = 62;
       break;
      case 2:
       mask = 38;
       break;
      case 3:
       mask = 43;
       break;
      case 4:
       mask = 14;
       break;
      case 5:
       mask = 25;
       break;
      case 6:
       mask = 63;
       break;
      case 7:
       mask = 49;
       break;
      case 8:
       mask = 4;
       break;
      case 9:
       mask = 55;
       break;
      case 10:
       mask = 0;
       break;
      case 11:
       mask = 57;
       break;
      case 12:
       mask = 58;
       break;
      case 13:
       mask = 9;
       break;
      case 14:
       mask = 61;
       break;
      case 15:
       mask = 47;
       break;
      case 16:
       mask = 8;
       break;
      case 17:
       mask = 13;
       break;
      case 18:
       mask = 5;
       break;
      case 19:
       mask = 3;
       break;
      case 20:
       mask = 41;
       break;
      case 21:
       mask = 45;
       break;
      case 22:
       mask = 46;
       break;
      case 23:
       mask = 50;
       break;
      case 24:
       mask = 16;
       break;
      case 25:
       mask = 36;
       break;
      case 26:
       mask = 35;
       break;
      case 27:
       mask = 15;
       break;
      case 28:
       mask = 37;
       break;
      case 29:
       mask = 17;
       break;
      case 30:
       mask = 31;
       break;
      case 31:
       mask = 11;
       break;
      case 32:
       mask = 29;
       break;
      case 33:
       mask = 18;
       break;
      case 34:
       mask = 33;
       break;
      case 35:
       mask = 6;
       break;
      case 36:
       mask = 34;
       break;
      case 37:
       mask = 27;
       break;
      case 38:
       mask = 54;
       break;
      case 39:
       mask = 24;
       break;
      case 40:
       mask = 32;
       break;
      case 41:
       mask = 12;
       break;
      case 42:
       mask = 20;
       break;
      case 43:
       mask = 30;
       break;
      case 44:
       mask = 10;
       break;
      case 45:
       mask = 53;
       break;
      case 46:
       mask = 2;
       break;
      case 47:
       mask = 59;
       break;
      case 48:
       mask = 40;
       break;
      case 49:
       mask = 28;
       break;
      case 50:
       mask = 22;
       break;
      case 51:
       mask = 39;
       break;
      case 52:
       mask = 44;
       break;
      case 53:
       mask = 48;
       break;
      case 54:
       mask = 21;
       break;
      case 55:
       mask = 26;
       break;
      case 56:
       mask = 42;
       break;
      case 57:
       mask = 23;
       break;
      case 58:
       mask = 7;
       break;
      case 59:
       mask = 52;
       break;
      case 60:
       mask = 19;
       break;
      case 61:
       mask = 56;
       break;
      case 62:
       mask = 60;
       break;
      default:
       mask = 1;
       break;
     }
     int[] keys = new int[6];
     for (int i = 0; i < keys.length; i++) {
      int value = (int)((key >>> (7 * (5 - i))) & 0x7f)  - mask;
      if (value < 0) {
       value += 128;
      }
      keys[i] = value;
     }
      char[] chars = ((String) cached).toCharArray();
      for (int i = 0; i < chars.length; i++) {
       int value = (int) keys[i % keys.length];
       if (value == 0) {
        break;
       }
       chars[i] = (char) (chars[i] ^ value);
      }
      stringCache[index] = new String(chars);
     return index;
    }
    
    private static CallSite bootstrap(MethodHandles.Lookup stringLookup, String stringType, MethodType type) {
     MutableCallSite callSite = new MutableCallSite(type);
     try {
      callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandleB().asCollector(Object[].class, type.parameterCount()), 0,stringLookup,callSite,stringType,type), type));
      return callSite;
     } catch (Exception e) {
      throw new RuntimeException(""+ " : "+stringType+" : "+type.toString(), e);
     }
    }
    
    // Resolves the call site on first use, then invokes the resolved target
    private static Object bootstrapCall(MethodHandles.Lookup stringLookup, MutableCallSite callSite, String stringType, MethodType type, Object[] args) {
     try {
      long key = (Long) args[args.length - 1];
      MethodHandle handle = resolveHandle(stringLookup,callSite,stringType,type,key);
      callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
     } catch (Throwable t) {
      throw rethrowUnchecked(t);
     }
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
     throw (T) t;
    }
    
    private static final class LinkCell {
     static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);
     final Object value;
     final LinkageError error;
    
     LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
     }
    
     static LinkCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
     }
    
     Object get() {
      if (error != null) {
       throw error;
      }
      return value;
     }
    
     static Object site(MethodHandle bootstrap, Object... args) {
      try {
       Object value = bootstrap.invokeWithArguments(args);
       if (!(value instanceof CallSite)) {
        throw new ClassCastException();
       }
       if (!((CallSite) value).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
       }
       return value;
      } catch (Error error) {
       throw error;
      } catch (Throwable failure) {
       throw new BootstrapMethodError(failure);
      }
     }
    
     static Object constant(MethodHandle bootstrap, Object... args) {
      try {
       if (bootstrap.type().parameterCount() < 2
         || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
       }
       Object value = bootstrap.invokeWithArguments(args);
       return MethodHandles.identity((Class<?>) args[2]).invoke(value);
      } catch (Error error) {
       throw error;
      } catch (Throwable failure) {
       throw new BootstrapMethodError(failure);
      }
     }
    
     static LinkageError failure(ReflectiveOperationException error) {
      LinkageError failure;
      if (error.getCause() instanceof LinkageError) {
       return (LinkageError) error.getCause();
      }
      failure = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
       failure = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
       failure = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
       failure = new NoSuchFieldError(error.getMessage());
      }
      failure.initCause(error.getCause() == null ? error : error.getCause());
      return failure;
     }
    
     static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
     }
    }
    
    // Entry text: owner key, field name and field type key, separated by '\b'
    private static Field resolveField(long key) {
     int index = decodeStringIndex(key);
     Object cached = linkCache[index];
     if (cached instanceof String) {
       String stringValue = stringCache[index];
      int delimiter = stringValue.indexOf('\u0008');
      Class ownerType = loadClass(Long.parseLong(stringValue.substring(0, delimiter), 36));
      int next = delimiter + 1;
      delimiter = stringValue.indexOf('\u0008', next);
      String fieldName = stringValue.substring(next, delimiter);
      next = delimiter + 1;
      Class fieldType = loadClass(Long.parseLong(stringValue.substring(next), 36));
      Class current = ownerType;
      Field field;
      while (true) {
       field = findField(current, fieldName, fieldType);
       if (field != null) {
        break;
       }
       Class[] interfaces = current.getInterfaces();
       if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
         field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
         if (field != null) {
          linkCache[index] = field;
          return field;
         }
        }
       }
       if (current.getName().equals("java.lang.Object")) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException in ");
        buffer.append(ownerType.getName());
        buffer.append(' ');
        buffer.append(fieldType.getName());
        buffer.append(' ');
        buffer.append(fieldName);
        throw new RuntimeException(buffer.toString());
       }
       current = current.getSuperclass();
       if (current == null) {
        current = loadClass(214107623081600L);
       }
      }
      linkCache[index] = field;
      return field;
     } else {
      return (Field) cached;
     }
    }
    
    private static Field findField(Class type, String name, Class fieldType) {
     Field[] fields = type.getDeclaredFields();
     for (Field field : fields) {
      if (field.getName().equals(name)) {
       if (field.getType() == fieldType) {
        return field;
       }
      }
     }
     return null;
    }
    
    private static Field findFieldInHierarchy(Class type, String name, Class fieldType) {
     Field field = findField(type, name, fieldType);
     if (field != null) {
      return field;
     }
     Class[] interfaces = type.getInterfaces();
     if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
       field = findFieldInHierarchy(interfaces[i], name, fieldType);
       if (field != null) {
        return field;
       }
      }
     }
     return null;
    }
    
    // Entry text: owner key, method name, parameter type keys and the return type key, separated by '\b'
    private static Method resolveMethod(long key) {
     int index = decodeStringIndex(key);
     Object cached = linkCache[index];
     if (cached instanceof String) {
      String stringValue = stringCache[index];
      int delimiter = stringValue.indexOf('\u0008');
      Class ownerType = loadClass(Long.parseLong(stringValue.substring(0, delimiter), 36));
      int next = delimiter + 1;
      delimiter = stringValue.indexOf('\u0008', next);
      String methodName = stringValue.substring(next, delimiter);
      int numParams = -1;
      int scan = delimiter;
      do {
       numParams++;
       scan++;
      } while ((scan = stringValue.indexOf('\u0008', scan)) > -1);
      Class[] paramTypes = new Class[numParams - 1];
      Class returnType = null;
      next = delimiter + 1;
      for (int i = 0; i < numParams; i++) {
       delimiter = stringValue.indexOf('\u0008', next);
       returnType = loadClass(Long.parseLong(stringValue.substring(next, delimiter),36));
       if (i < paramTypes.length) {
        paramTypes[i] = returnType;
       }
       next = delimiter + 1;
      }
      Method method;
      Class current = ownerType;
      while (true) {
       method = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
       if (method != null) {
        linkCache[index] = method;
        return method;
       }
       if (current.getName().equals("java.lang.Object")) break;
       current = current.getSuperclass();
       if (current == null) {
        current = loadClass(214107623081600L);
        break;
       }
      }
      current = ownerType;
      while (true) {
       Class[] interfaces = current.getInterfaces();
       if (interfaces != null) {
        for (int i = 0; i < interfaces.length; i++) {
         method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
         if (method != null) {
          linkCache[index] = method;
          return method;
         }
        }
       }
       if (current.getName().equals("java.lang.Object")) {
        break;
       }
       current = current.getSuperclass();
       if (current == null) {
        current = loadClass(214107623081600L);
       }
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("NoSuchMethodException in ");
      buffer.append(ownerType.getName());
      buffer.append(' ');
      buffer.append(returnType.getName());
      buffer.append(' ');
      buffer.append(methodName);
      buffer.append('(');
      for (int i = 0; i < paramTypes.length; i++) {
       buffer.append(paramTypes[i].getName());
       if (i + 1 < paramTypes.length) {
        buffer.append(", ");
       }
      }
      buffer.append(')');
      throw new RuntimeException(buffer.toString());
     } else {
      return (Method) cached;
     }
    }
    
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int numParams, Class[] paramTypes) {
     for (Method method : type.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
       if (method.getReturnType() == returnType) {
        Class[] foundParamTypes = method.getParameterTypes();
        if (foundParamTypes.length == numParams) {
         boolean equal = true;
         for (int k = 0; k < numParams; k++) {
          if (foundParamTypes[k] != paramTypes[k]) {
           equal = false;
           break;
          }
         }
         if (equal) {
          return method;
         }
        }
       }
      }
     }
     return null;
    }
    
    private static Method findMethodInHierarchy(Class type, String name, Class returnType, int numParams, Class[] paramTypes) {
     Method method = findDeclaredMethod(type, name, returnType, numParams, paramTypes);
     if (method != null) {
      return method;
     }
     Class[] interfaces = type.getInterfaces();
     if (interfaces != null) {
      for (int i = 0; i < interfaces.length; i++) {
       method = findMethodInHierarchy(interfaces[i], name, returnType, numParams, paramTypes);
       if (method != null) {
        return method;
       }
      }
     }
     return null;
    }
    
    // The first character of the site name selects the kind of member access
    private static MethodHandle resolveHandle(MethodHandles.Lookup stringLookup, MutableCallSite callSite, String stringType, MethodType type, long key) {
     char flags = stringType.charAt(0);
     MethodHandle handle = null;
     Field field = null;
     Method method = null;
     try {
      if(flags == '\u00dd' || flags == 'W' || flags == 'K' || flags == '\u00ea') {
       field = resolveField(key);
       Class owner = field.getDeclaringClass();
       String name = field.getName();
       Class fieldType = field.getType();
       if(flags == '\u00dd') {
        handle = stringLookup.findGetter(owner, name, fieldType);
       } else if(flags == 'W') {
        handle = stringLookup.findSetter(owner, name, fieldType);
       } else if(flags == 'K') {
        handle = stringLookup.findStaticGetter(owner, name, fieldType);
       } else {
        handle = stringLookup.findStaticSetter(owner, name, fieldType);
       }
      } else {
       method = resolveMethod(key);
       Class owner = method.getDeclaringClass();
       String name = method.getName();
       MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
       if(flags == 'x') { 
            handle = stringLookup.findVirtual(owner, name, methodType);
       } else if(flags == 'I') {
            handle = stringLookup.findStatic(owner, name, methodType);
       } else {
            handle = stringLookup.findSpecial(owner, name, methodType, owner);
       }
      }
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
     } catch (Exception e) {
      StringBuilder msg = new StringBuilder();
      msg.append(e.getClass().getName()).append(" : ").append((field != null ? field.toString() : (method != null ? method.toString() : " null "))).append(" : ").append(e.toString());
      throw new RuntimeException(msg.toString());
     }
     return handle;
    }


    @Override
    public void layoutChildren() {
         screen.centerView();
        boolean compactMode = ModuleManager2.instance.modeSetting.getValue().equals(ModuleManager2.instance.primaryAnim);
        if (ModuleManager2.instance.blurSetting.isEnabled()) {
            toolbar.setVisible(true);
            toolbar.setX(getX() + 3);
            toolbar.setY(getY() + 1);
            toolbar.setWidth(18);
            toolbar.setScale(getMinHeight());

            toolbar.setActive(true);
            toolbar.setHoverEnabled(true);
            toolbar.setTextColor(Color.RED);

            if (toolbar.isHovered()) {
                toolbar.setFillColor(Palette.getAccent().brighter());
            } else {
                toolbar.setFillColor(Palette.getAccent());
            }

        } else {
            toolbar.setVisible(false);
        }
        itemSelector.setActive(true);

        double startX = getX() + 6;

        if (toolbar.isVisible() && compactMode) {
            startX = toolbar.getX() + toolbar.getCurrentWidth() + 4;
            RenderUtils.drawVerticalLine(toolbar.getX() + toolbar.getCurrentWidth() + 1, getY() + 6, 6,
                    0.75f, new Color(100, 100, 100, 255));
        }

        itemSelector.setX(startX);
        itemSelector.setY(getY());


        double w = (toolbar.isVisible()) ? getCurrentWidth() - toolbar.getCurrentWidth() - this.rightPanel.getCurrentWidth() - 4 :
                getCurrentWidth() - this.rightPanel.getCurrentWidth() - 3;

        itemSelector.setWidth(w);
        itemSelector.setScale(getMinHeight());

        if (!itemSelector.getSelected().isEmpty()) {
            leftPanel.setVisible(false);
            rightPanel.setVisible(true);
            rightPanel.setX(getX() + getCurrentWidth() - 13);
            rightPanel.setY(getY() + 1);
            rightPanel.setWidth(10);
            rightPanel.setScale(getMinHeight());
        } else {
            rightPanel.setVisible(false);
            leftPanel.setVisible(true);
            leftPanel.setX(getX() + getCurrentWidth() - 14);
            leftPanel.setY(getY() + 0.5);
            leftPanel.setWidth(10);
            leftPanel.setScale(getMinHeight());
        }

        if (!compactMode) {
                boolean wasVisible = itemSelector.isVisible();
                itemSelector.setVisible(false);
                leftPanel.setVisible(false);
                if (wasVisible) {
                    reload();
                }
            setWidth(22);
            setPreferredWidth(22);
            setNeedsLayout(true);
        } else {
            itemSelector.setVisible(true);
            setWidth(110);
            setPreferredWidth(110);
            setNeedsLayout(true);
        }
    }
}
