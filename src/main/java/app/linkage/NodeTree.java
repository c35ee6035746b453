/*
 * Shows a column made of an add button followed by a stack of TimelineView children, tracks one
 * selected child, and saves or restores that list as JSON. Clicking the button appends a view with
 * nine fresh cells, refresh rebuilds the component list and asks the root to relayout, and layout
 * places the button at the top with each child directly under the one before it. JSON keys come
 * from six string call sites, each linked once through a bootstrap handle and kept in a
 * CallSiteLinker cell. The static code turns packed long keys into slot indexes, decoded names,
 * and then Class, Field and Method objects, caching each resolved object back in its slot.
 * resolveHandle binds those objects into method handles that become the targets of mutable call
 * sites.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A Component2 whose width is fixed and whose height is the button plus every child; the host
 * SettingsGroup is given this tree as its source during construction.
 */
public class NodeTree extends Component2 {

   /**
    * Five shared slots; each holds either an encoded String or an already resolved object, and
    * decodeField, decodeMethod and decodeClass replace a String entry with the resolved Field,
    * Method or Class so later lookups skip decoding.
    */
   private static final Object[] slots = new Object[5];
   private Button button;
   private boolean dirty;
   /**
    * Decoded text for each slot, written once by decodeSlot; a non-null entry means the slot needs
    * no further decoding.
    */
   private static final String[] names = new String[5];
   /**
    * Child views in display order; refresh, layout, toJson and totalWeight all walk it in this
    * order, and getChildren and getChildrenOf hand out this same list.
    */
   private List<TimelineView> children = new ArrayList<>();
   /**
    * The current child: set to the first child the button adds, or by index in fromJson; it may
    * stay null while the list is empty.
    */
   private TimelineView selected;
   /**
    * Process-wide arguments; getLaunchArgs returns this same array, not a copy.
    */
   private static String launchArgs[];
   private SettingsGroup host;

   public static String[] getLaunchArgs() {
      return launchArgs;
   }

   // Decodes the encoded name of a slot once, using the key packed into arg, and returns the slot index.
   private static int decodeSlot(long arg) {
      // The slot index is the bits above bit 45; it must be below five, or the array reads throw
      // ArrayIndexOutOfBoundsException.
      int idx = (int) (arg >>> 46);
      // A name already present means the slot was decoded before or preset in initTables, so
      // decoding happens at most once per slot.
      if (names[idx] != null) {
         return idx;
      }
      int shift;
      Object obj = slots[idx];
      // A slot that already holds a resolved Class, Field or Method has nothing left to decode.
      if (!(obj instanceof String)) {
         return idx;
      }
      String name = (String) obj;
      // Bits 42 to 47 pick one of 64 shift values from the table below; sx 63 falls through to the
      // default.
      int sx = (int) (arg >>> 42 & 63);
      switch (sx) {
         case 0:
            shift = 41;
            break;
         case 1:
            shift = 42;
            break;
         case 2:
            shift = 37;
            break;
         case 3:
            shift = 32;
            break;
         case 4:
            shift = 63;
            break;
         case 5:
            shift = 12;
            break;
         case 6:
            shift = 27;
            break;
         case 7:
            shift = 6;
            break;
         case 8:
            shift = 1;
            break;
         case 9:
            shift = 28;
            break;
         case 10:
            shift = 38;
            break;
         case 11:
            shift = 7;
            break;
         case 12:
            shift = 29;
            break;
         case 13:
            shift = 40;
            break;
         case 14:
            shift = 3;
            break;
         case 15:
            shift = 14;
            break;
         case 16:
            shift = 60;
            break;
         case 17:
            shift = 56;
            break;
         case 18:
            shift = 8;
            break;
         case 19:
            shift = 46;
            break;
         case 20:
            shift = 62;
            break;
         case 21:
            shift = 16;
            break;
         case 22:
            shift = 33;
            break;
         case 23:
            shift = 0;
            break;
         case 24:
            shift = 13;
            break;
         case 25:
            shift = 45;
            break;
         case 26:
            shift = 18;
            break;
         case 27:
            shift = 44;
            break;
         case 28:
            shift = 59;
            break;
         case 29:
            shift = 51;
            break;
         case 30:
            shift = 25;
            break;
         case 31:
            shift = 43;
            break;
         case 32:
            shift = 39;
            break;
         case 33:
            shift = 48;
            break;
         case 34:
            shift = 10;
            break;
         case 35:
            shift = 53;
            break;
         case 36:
            shift = 61;
            break;
         case 37:
            shift = 55;
            break;
         case 38:
            shift = 58;
            break;
         case 39:
            shift = 49;
            break;
         case 40:
            shift = 31;
            break;
         case 41:
            shift = 34;
            break;
         case 42:
            shift = 9;
            break;
         case 43:
            shift = 35;
            break;
         case 44:
            shift = 17;
            break;
         case 45:
            shift = 19;
            break;
         case 46:
            shift = 11;
            break;
         case 47:
            shift = 22;
            break;
         case 48:
            shift = 2;
            break;
         case 49:
            shift = 24;
            break;
         case 50:
            shift = 23;
            break;
         case 51:
            shift = 50;
            break;
         case 52:
            shift = 54;
            break;
         case 53:
            shift = 26;
            break;
         case 54:
            shift = 30;
            break;
         case 55:
            shift = 5;
            break;
         case 56:
            shift = 4;
            break;
         case 57:
            shift = 47;
            break;
         case 58:
            shift = 20;
            break;
         case 59:
            shift = 36;
            break;
         case 60:
            shift = 15;
            break;
         case 61:
            shift = 21;
            break;
         case 62:
            shift = 57;
            break;
         default:
            shift = 52;
            break;
      }
      // Six 7-bit key values come from bits 35 to 41 down to bits 0 to 6, each lowered by shift
      // and wrapped into 0 to 127; for example, a group of 5 with shift 12 gives 5 - 12 = -7, then
      // -7 + 128 = 121.
      int[] key = new int[6];
      for (int i = 0; i < key.length; i++) {
         int k = (int) (arg >>> 7 * (5 - i) & 127) - shift;
         if (k < 0) {
            k += 128;
         }
         key[i] = k;
      }
      // Each char is XORed with the key values in turn, cycling every six chars; a zero key value
      // ends the loop and leaves that char and all later ones unchanged.
      char[] chars = name.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int k = key[i % key.length];
         if (k == 0) break;
         chars[i] ^= k;
      }
      // Only the decoded text is stored; the slot still holds its String until a decode method
      // replaces it with the resolved object.
      names[idx] = new String(chars);
      return idx;
   }

   @Override
   public double totalWeight() {  double re=0;
      re = button.getHeight();
      for (TimelineView neuron : getChildren()) {
         re += neuron.getHeight();
      }
      return re;

   }

   /**
    * Gives package code the current selection without going through getSelected; the result may be
    * null.
    */
   static TimelineView selectedOf(NodeTree vt) {
      return vt.selected;
   }

   @Override
   public void onAttach() {
   }

   /**
    * Builds nine new StateCodec(0) cells on each call, so every new TimelineView gets its own list
    * instead of sharing one.
    */
   private List<StateCodec> createCells() {
      List<StateCodec> lst = new ArrayList<>();
      for (int i = 0; i < 9; i++) {
         lst.add(new StateCodec(0));
      }
      return lst;
   }

   @Override
   public void onDetach() {
   }

   public void refresh() {
      // Clearing the list and then re-adding the button keeps the button as the first component,
      // with children following in list order.
      getComponents().clear();
      addComponents(new Component2[]{this.button});
      for (final TimelineView neuron : getChildren()) {
         // Each child is added as whatever attachSource returns for a new TargetCheckAction bound
         // to this tree and that child.
         TimelineView addendum = neuron.attachSource(new TargetCheckAction(this, neuron));
         addComponents(new Component2[]{addendum});
      }
      // The root relayout runs after the rebuild, so positions are computed from the new component
      // list.
      getRoot().relayout();
   }

   /**
    * Matches only methods declared directly on clazz, by name, by exact return type and by
    * parameter types compared by identity; params must hold at least pnum entries. Returns the
    * first match in getDeclaredMethods order, or null.
    */
   private static Method findDeclaredMethod(Class clazz, String arg, Class cls, int pnum, Class[] params) {
      for (Method meth : clazz.getDeclaredMethods()) {
         if (meth.getName().equals(arg)) {
            Class<?> returntype = meth.getReturnType();
            if (returntype == cls) {
               Class[] params2 = meth.getParameterTypes();
               if (params2.length == pnum) {
                  boolean invalid = false;
                  for (int i = 0; i < pnum; i++) {
                     if (params2[i] != params[i]) {
                        invalid = true;
                     }
                  }
                  if (!invalid) {
                     return meth;
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * Hands out the list itself, so changes a caller makes show up directly in this tree.
    */
   static List getChildrenOf(NodeTree vt) {
      return vt.children;
   }

   /**
    * Runs from the static initializer. Slot 1 is preset with a primitive class and a names entry,
    * so decodeSlot returns its index at once and decodeClass returns that class without calling
    * Class.forName.
    */
   private static void initTables() {
      slots[0] = "";
      slots[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      slots[2] = "";
      slots[3] = "";
      slots[4] = "";
   }

   /**
    * Checks methods declared on cls, then recurses depth-first into each of its superinterfaces in
    * declaration order; it never walks superclasses, because decodeMethod does that itself.
    */
   private static Method findMethodInHierarchy(Class cls, String arg, Class cls2, int num, Class[] params) {
      Method meth = findDeclaredMethod(cls, arg, cls2, num, params);
      if (meth != null) {
         return meth;
      }
      Class<?>[] cs = cls.getInterfaces();
      if (cs != null) {
         for (int i = 0; i < cs.length; i++) {
            Method meth2 = findMethodInHierarchy(cs[i], arg, cls2, num, params);
            if (meth2 != null) {
               return meth2;
            }
         }
      }
      return null;
   }

   /**
    * Writes each child's own JSON into an array in list order, plus the selection as an index into
    * that array.
    */
   public JsonObject toJson() {
      JsonObject data = new JsonObject();
      JsonArray array = new JsonArray();
      for (TimelineView neurelem : children) {
         JsonObject n = neurelem.toJson();
         array.add(n);
      }
      // With no selection the index is written as 0, the same value as selecting the first child;
      // a selected view that is not in children would give indexOf's -1.
      if (selected == null) {
         // The key text comes from string call site 0, given a count and a packed key; each of the
         // six sites has its own cached CallSite.
         data.addProperty((String) stringSite0(493, 312363092458598L), 0);
      } else {
         data.addProperty((String) stringSite1(494, 312363092458598L), children.indexOf(selected));
      }
      data.add((String) stringSite2(495, 312363092458598L), array);
      return data;
   }

   public void fromJson(JsonObject neurput) {
      // The list is cleared first, so input without the array key returns with this tree empty, no
      // refresh, and selected unchanged.
      children.clear();
      if (!neurput.has((String) stringSite3(496, 312363092458598L))) {
         return;
      }
      JsonArray neurons = neurput.get((String) stringSite4(497, 312363092458598L)).getAsJsonArray();
      // The selection index is read without a has check, so input with the array key but no index
      // key fails here; an index outside 0 to size-1 makes the later get throw.
      int sel = neurput.get((String) stringSite5(498, 312363092458598L)).getAsInt();
      int z = neurons.size();
      // Each entry becomes a fresh TimelineView with its own nine cells, which then loads its
      // state from that JSON object.
      for (int i = 0; i < z; i++) {
         TimelineView n = new TimelineView(this, createCells());
         n.fromJson(neurons.get(i).getAsJsonObject());
         children.add(n);
      }
      // An empty array skips this step, so selected keeps whatever it held before the call.
      if (children.size() > 0) {
         selected = (TimelineView) getChildren().get(sel);
      }
      refresh();
   }

   /**
    * Links the host to this tree first, then wires the button: a click appends a new view, selects
    * it only if nothing is selected yet, and refreshes.
    */
   public NodeTree(SettingsGroup host) {
      this.button = new Button();
      this.host = host;
      host.setSource(this);
      this.button.setOnClick(() -> {
         TimelineView neuron = new TimelineView(this, createCells());
         children.add(neuron);
         if (selected == null) {
            selected = neuron;
         }
         refresh();
      });
      // Only the button is added here; children appear once refresh runs.
      addComponents(new Component2[]{this.button});
   }

   @Override
   public double getWidth() {
      // Fixed width that does not depend on the children.
      return 110.0;
   }

   private static RenderException checkedError(RenderException ds) {
      return ds;
   }

   public TimelineView getSelected() {
      return selected;
   }

   @Override
   public void onInput(InputEvent ev) {
   }

   /**
    * The first char of invokedName picks the kind of handle: four chars mean a getter, setter,
    * static getter or static setter for the Field decoded from arg. Any other char means arg
    * decodes to a Method, bound as virtual, as static, or as special with its declaring class as
    * caller.
    */
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String invokedName, MethodType invokedType, long arg) {
      char op = invokedName.charAt(0);
      MethodHandle resolved = null;
      Field field = null;
      Method method = null;
      try {
         if (op == 'Ï' || op == 'J' || op == 'n' || op == 'D') {
            field = decodeField(arg);
            Class<?> cls = field.getDeclaringClass();
            String name = field.getName();
            Class<?> type = field.getType();
            if (op == 'Ï') {
               resolved = lookup.findGetter(cls, name, type);
            } else if (op == 'J') {
               resolved = lookup.findSetter(cls, name, type);
            } else if (op == 'n') {
               resolved = lookup.findStaticGetter(cls, name, type);
            } else {
               resolved = lookup.findStaticSetter(cls, name, type);
            }
         } else {
            method = decodeMethod(arg);
            Class<?> cls = method.getDeclaringClass();
            String name = method.getName();
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == '¥') {
               resolved = lookup.findVirtual(cls, name, type);
            } else if (op == 'Û') {
               resolved = lookup.findStatic(cls, name, type);
            } else {
               resolved = lookup.findSpecial(cls, name, type, cls);
            }
         }
         // Adds an ignored long at the last position of the call-site type, so the handle accepts
         // the trailing key argument that every call through the site passes; for a site typed
         // (Object, long) the long goes in at index 1.
         return MethodHandles.dropArguments(resolved, invokedType.parameterCount()-1, long.class);
      } catch (Exception ee) {
         // Any lookup or decode failure becomes a RuntimeException whose message holds the
         // exception class, the member if one was decoded, and the exception text.
         StringBuilder sb = new StringBuilder();
         sb.append((ee.getClass().getName())).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ee.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   /**
    * Runs on the first call through a site: it resolves the handle from the trailing long key,
    * retargets the site so later calls go straight to that handle, and completes this first call
    * by spreading args into it.
    */
   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String invokedName, MethodType invokedType, Object[] args) {
      try {
         MethodHandle mh = resolveHandle(lookup, site, invokedName, invokedType, (long)args[args.length-1]);
         // explicitCastArguments adapts the resolved handle to the site's exact type, because
         // setTarget requires the types to match.
         site.setTarget(MethodHandles.explicitCastArguments(mh, invokedType));
         return mh.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // rethrow throws the original throwable unchanged, checked ones included; the throw
         // statement only satisfies the compiler.
         throw rethrow(thrown);
      }
   }

   /**
    * Checks fields declared on clazz, then recurses depth-first into its superinterfaces;
    * superclasses are left to decodeField.
    */
   private static Field findField(Class clazz, String fieldName, Class fieldType) {
      Field field = findDeclaredField(clazz, fieldName, fieldType);
      if (field != null) {
         return field;
      }
      Class<?>[] interfaces = clazz.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field field2 = findField(interfaces[i], fieldName, fieldType);
            if (field2 != null) {
               return field2;
            }
         }
      }
      return null;
   }

   public List<TimelineView> getChildren() {
      return children;
   }

   @Override
   public void layout() {
      updateBounds();
      // Stacks from the top: the button goes at this component's position, then each child at a
      // running y that grows by that child's height. Under a button of height 10 at y=0, two
      // children of heights 20 and 30 sit at y=10 and y=30.
      button.setX(getX());
      button.setY(getY());
      double lastNodeY = button.getY() + button.getHeight();
      for (final TimelineView neuron : getChildren()) {
         neuron.setX(getX());
         neuron.setY(lastNodeY);
         lastNodeY += neuron.getHeight();
      }
   }

   public SettingsGroup getHost() {
      return host;
   }

   /**
    * Turns a slot into a Field and caches it there. The decoded name has three parts split by char
    * 8: a base-36 class key, the field name and a base-36 type key, and each key is resolved
    * through decodeClass.
    */
   private static Field decodeField(long arg) {
      int idx = decodeSlot(arg);
      Object obj = slots[idx];
      Field ret;
      if (obj instanceof String) {
         String name = names[idx];
         int idx2 = name.indexOf(8);
         Class<?> declClass = decodeClass(Long.parseLong(name.substring(0, idx2), 36));
         int idx3 = idx2 + 1;
         int idx4 = name.indexOf(8, idx3);
         String fieldName = name.substring(idx3, idx4);
         int idx5 = idx4 + 1;
         Class<?> fieldType = decodeClass(Long.parseLong(name.substring(idx5), 36));
         Class<?> declClass2 = declClass;
         // Walks up the superclass chain; at each level it checks the declared fields, then that
         // level's superinterfaces, and stores the first match in the slot.
         while (true) {
            ret = findDeclaredField(declClass2, fieldName, fieldType);
            if (ret != null) {
               slots[idx] = ret;
               break;
            }
            Class<?> interfaces[] = declClass2.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field field = findField(interfaces[i], fieldName, fieldType);
                  if (field != null) {
                     slots[idx] = field;
                     return field;
                  }
               }
            }
            // Reaching Object with no match ends the search with a RuntimeException that names the
            // class, the type and the field.
            if (((Class)declClass2).getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException").append(" in ");
               buffer.append(declClass.getName()).append(' ');
               buffer.append(fieldType.getName()).append(' ');
               buffer.append(fieldName);
               throw new RuntimeException(buffer.toString());
            }
            declClass2 = ((Class)declClass2).getSuperclass();
            // A null superclass, as an interface has, is replaced by the class decoded from a
            // fixed key, so the loop has a class to continue with.
            if (declClass2 == null) {
               declClass2 = decodeClass(222749581807178L);
            }
         }
      } else {
         // The Field is already resolved, so it is returned without a search.
         ret = (Field) obj;
      }
      return ret;
   }

   public static void setLaunchArgs(String[] args) {
      launchArgs = args;
   }

   /**
    * Only drops the view from the list; selected and the component list stay as they are until
    * setSelected or refresh is called.
    */
   public void removeChild(TimelineView neuron) {
      getChildren().remove(neuron);
   }

   /**
    * Turns a slot into a Method and caches it there. After the class key and the method name, the
    * text holds one base-36 class key per type, each followed by char 8; the last key is the
    * return type and the keys before it are the parameters.
    */
   private static Method decodeMethod(long arg) {
      int idx = decodeSlot(arg);
      Object obj = slots[idx];
      Method ret;
      if (obj instanceof String) {
         String name = names[idx];
         int idx2 = name.indexOf(8);
         Class<?> declClass = decodeClass(Long.parseLong(name.substring(0, idx2), 36));
         int idx3 = idx2 + 1;
         int idx4 = name.indexOf(8, idx3);
         String methodName = name.substring(idx3, idx4);
         // Counts the separators after the method name: for segments p1, p2 and r, each ending in
         // char 8, the count is 3, which gives pnum = 2.
         int count = -1;
         int idx5 = idx4;
         do {
            idx5++;
            count++;
            idx5 = name.indexOf(8, idx5);
         } while (idx5 > -1);
         int pnum = count - 1;
         Class<?>[] params = new Class[pnum];
         Class<?> retType = null;
         int idx6 = idx4 + 1;
         // retType ends up holding the last decoded class, the return type; the classes decoded
         // before it fill params.
         for (int i = 0; i < count; i++) {
            int end = name.indexOf(8, idx6);
            String code = name.substring(idx6, end);
            retType = decodeClass(Long.parseLong(code, 36));
            if (i < pnum) {
               params[i] = retType;
            }
            idx6 = end + 1;
         }
         // Search the class chain first, then the interfaces along the chain.
         Class<?> declClass2 = declClass;
         while (true) {
            // findDeclaredMethod looks only at the current class, so this loop supplies the
            // superclass steps up to Object.
            ret = findDeclaredMethod(declClass2, methodName, retType, pnum, params);
            if (ret != null) {
               slots[idx] = ret;
               return ret;
            }
            if (((Class)declClass2).getName().equals("java.lang.Object")) {
               break;
            }
            declClass2 = ((Class)declClass2).getSuperclass();
            // A null superclass ends the class walk; the interface pass below still runs.
            if (declClass2 == null) {
               decodeClass(222749581807178L);
               break;
            }
         }
         // Starts again from the declared class and checks every superinterface tree at each level
         // of the chain, caching the first match.
         Class<?> declClass22 = declClass;
         while (true) {
            Class<?> interfaces[] = declClass22.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInHierarchy(interfaces[i], methodName, retType, pnum, params);
                  if (method != null) {
                     slots[idx] = method;
                     return method;
                  }
               }
            }
            if (((Class)declClass22).getName().equals("java.lang.Object")) {
               break;
            }
            declClass22 = ((Class)declClass22).getSuperclass();
            if (declClass22 == null) {
               declClass22 = decodeClass(222749581807178L);
            }
         }
         // With no match anywhere, the RuntimeException message lists the class, the return type,
         // the name and the parameter types in order.
         StringBuffer buffer = new StringBuffer();
         buffer.append("NoSuchMethodException").append(" in ");
         buffer.append(declClass.getName()).append(' ');
         buffer.append(retType.getName()).append(' ');
         buffer.append(methodName).append('(');
         for (int i2 = 0; i2 < pnum; i2++) {
            buffer.append(params[i2].getName());
            if (i2 + 1 < pnum) {
               buffer.append(", ");
            }
         }
         buffer.append(')');
         throw new RuntimeException(buffer.toString());
      } else {
         ret = (Method) obj;
      }
      return ret;
   }

   /**
    * Returns a MutableCallSite whose first target collects all call arguments into an Object[] and
    * passes them, after the pre-bound lookup, site, name and type, to the handle from
    * callBootstrap; that handle's signature, from callSiteType, matches bootstrapInvoke's.
    */
   private static CallSite bootstrap(Lookup lookup, String name, MethodType methodType) {
      MutableCallSite site = new MutableCallSite(methodType);
      try {
         MethodHandle mh = (MethodHandle) callBootstrap().asCollector(Object[].class, methodType.parameterCount());
         mh = MethodHandles.insertArguments(mh, 0, lookup, site, name, methodType);
         site.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
         return site;
      } catch (Exception e) {
         // The failure message carries the invoked name and method type, and the original
         // exception is kept as the cause.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(methodType.toString()).toString(), e);
      }
   }

   /**
    * Stores any view, including null or one that is not in children; nothing is refreshed.
    */
   public void setSelected(TimelineView selectionnn) {
      selected = selectionnn;
   }

   /**
    * Loads the class named by the slot's decoded text with Class.forName, caches it in the slot,
    * and returns the cached Class on later calls. A load failure becomes a RuntimeException
    * carrying the exception's text.
    */
   private static Class decodeClass(long arg) {
      Class cls = null;
      int idx = decodeSlot(arg);
      Object obj = slots[idx];
      try {
         if (obj instanceof String) {
            cls = Class.forName(names[idx]);
            slots[idx] = cls;
            return cls;
         }
      } catch (Exception gg) {
         throw new RuntimeException(gg.toString());
      }
      cls = (Class) obj;
      return cls;
   }

   /**
    * Matches by name and by exact type identity among the fields declared directly on clazz;
    * returns null if none match.
    */
   private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType) {
      for (Field fif : clazz.getDeclaredFields()) {
         if (fif.getName().equals(fieldName) && fif.getType() == fieldType) {
            return fif;
         }
      }
      return null;
   }

   @Override
   public void onDestroy() {
   }

   static {
      // Fills the slot tables when the class is initialized, before any static decode method can
      // run.
      initTables();
      if (NodeTree.getLaunchArgs() != null) {
         setLaunchArgs(new String[4]);
      }
   }

   /**
    * The unchecked cast to T lets a checked Throwable escape without being declared or wrapped.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Links a CallSite of type (int, long) -> String on first use, stores it in cell 0 and reuses
    * it afterward; a LinkageError raised while linking is stored too, so every later call rethrows
    * it.
    */
   private static String stringSite0(int count, long encoded) {
      CallSiteLinker found = CallSiteLinker.cells.get(0);
      if (found == null) {
         Object value;
         LinkageError failure;
         try {
            value = CallSiteLinker.site((MethodHandle) stringBootstrap(), (Object) MethodHandles.lookup(), (Object) "", (Object) stringSiteType());
            failure = null;
         } catch (LinkageError error) {
            value = null;
            failure = error;
         }
         found = CallSiteLinker.keep(0, value, failure);
      }
      try {
         // invokeExact needs the exact type (int, long)String, which the String cast and the int
         // and long arguments supply; any throwable from the target passes through unchanged.
         String result = (String) ((CallSite) found.get()).getTarget().invokeExact(count, encoded);
         return result;
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Finds a static method of this class with the bootstrapType signature and keeps the handle, or
    * the translated failure, in cell 1, where all six string sites share it.
    */
   private static MethodHandle stringBootstrap() {
      CallSiteLinker found = CallSiteLinker.cells.get(1);
      if (found == null) {
         Object value;
         LinkageError failure;
         try {
            value = MethodHandles.lookup().findStatic(NodeTree.class, "", bootstrapType());
            failure = null;
         } catch (ReflectiveOperationException error) {
            value = null;
            failure = CallSiteLinker.failure(error);
         } catch (LinkageError error) {
            value = null;
            failure = error;
         }
         found = CallSiteLinker.keep(1, value, failure);
      }
      return (MethodHandle) found.get();
   }

   /**
    * Builds (Lookup, String, MethodType) -> CallSite, the same shape as bootstrap.
    */
   private static MethodType bootstrapType() {
      Class[] args = new Class[] { Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, args);
   }

   private static MethodType stringSiteType() {
      Class[] args = new Class[] { Integer.TYPE, Long.TYPE };
      return MethodType.methodType(String.class, args);
   }

   /**
    * Works like stringSite0 but is cached in cell 2; each string site links its own CallSite.
    */
   private static String stringSite1(int count, long encoded) {
      CallSiteLinker found = CallSiteLinker.cells.get(2);
      if (found == null) {
         Object value;
         LinkageError failure;
         try {
            value = CallSiteLinker.site((MethodHandle) stringBootstrap(), (Object) MethodHandles.lookup(), (Object) "", (Object) stringSiteType());
            failure = null;
         } catch (LinkageError error) {
            value = null;
            failure = error;
         }
         found = CallSiteLinker.keep(2, value, failure);
      }
      try {
         String result = (String) ((CallSite) found.get()).getTarget().invokeExact(count, encoded);
         return result;
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Works like stringSite0 but is cached in cell 3.
    */
   private static String stringSite2(int count, long encoded) {
      CallSiteLinker found = CallSiteLinker.cells.get(3);
      if (found == null) {
         Object value;
         LinkageError failure;
         try {
            value = CallSiteLinker.site((MethodHandle) stringBootstrap(), (Object) MethodHandles.lookup(), (Object) "", (Object) stringSiteType());
            failure = null;
         } catch (LinkageError error) {
            value = null;
            failure = error;
         }
         found = CallSiteLinker.keep(3, value, failure);
      }
      try {
         String result = (String) ((CallSite) found.get()).getTarget().invokeExact(count, encoded);
         return result;
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Works like stringSite0 but is cached in cell 4.
    */
   private static String stringSite3(int count, long encoded) {
      CallSiteLinker found = CallSiteLinker.cells.get(4);
      if (found == null) {
         Object value;
         LinkageError failure;
         try {
            value = CallSiteLinker.site((MethodHandle) stringBootstrap(), (Object) MethodHandles.lookup(), (Object) "", (Object) stringSiteType());
            failure = null;
         } catch (LinkageError error) {
            value = null;
            failure = error;
         }
         found = CallSiteLinker.keep(4, value, failure);
      }
      try {
         String result = (String) ((CallSite) found.get()).getTarget().invokeExact(count, encoded);
         return result;
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Works like stringSite0 but is cached in cell 5.
    */
   private static String stringSite4(int count, long encoded) {
      CallSiteLinker found = CallSiteLinker.cells.get(5);
      if (found == null) {
         Object value;
         LinkageError failure;
         try {
            value = CallSiteLinker.site((MethodHandle) stringBootstrap(), (Object) MethodHandles.lookup(), (Object) "", (Object) stringSiteType());
            failure = null;
         } catch (LinkageError error) {
            value = null;
            failure = error;
         }
         found = CallSiteLinker.keep(5, value, failure);
      }
      try {
         String result = (String) ((CallSite) found.get()).getTarget().invokeExact(count, encoded);
         return result;
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Works like stringSite0 but is cached in cell 6.
    */
   private static String stringSite5(int count, long encoded) {
      CallSiteLinker found = CallSiteLinker.cells.get(6);
      if (found == null) {
         Object value;
         LinkageError failure;
         try {
            value = CallSiteLinker.site((MethodHandle) stringBootstrap(), (Object) MethodHandles.lookup(), (Object) "", (Object) stringSiteType());
            failure = null;
         } catch (LinkageError error) {
            value = null;
            failure = error;
         }
         found = CallSiteLinker.keep(6, value, failure);
      }
      try {
         String result = (String) ((CallSite) found.get()).getTarget().invokeExact(count, encoded);
         return result;
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Finds a static method of this class with the callSiteType signature and caches it in cell 7;
    * bootstrap wraps it as the first target of each mutable site.
    */
   private static MethodHandle callBootstrap() {
      CallSiteLinker found = CallSiteLinker.cells.get(7);
      if (found == null) {
         Object value;
         LinkageError failure;
         try {
            value = MethodHandles.lookup().findStatic(NodeTree.class, "", callSiteType());
            failure = null;
         } catch (ReflectiveOperationException error) {
            value = null;
            failure = CallSiteLinker.failure(error);
         } catch (LinkageError error) {
            value = null;
            failure = error;
         }
         found = CallSiteLinker.keep(7, value, failure);
      }
      return (MethodHandle) found.get();
   }

   private static MethodType callSiteType() {
      Class[] args = new Class[] { Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
      return MethodType.methodType(Object.class, args);
   }

   /**
    * A write-once holder for a linked value or the LinkageError from linking it; its eight cells
    * cover the six string sites, the string bootstrap handle and the call bootstrap handle.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells;
      final Object value;
      final LinkageError error;

      static {
         cells = new AtomicReferenceArray(8);
      }

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int index, Object value, LinkageError failure) {
         // compareAndSet keeps only the first holder stored for an index, so threads that race
         // here all get back that same holder.
         cells.compareAndSet(index, null, new CallSiteLinker(value, failure));
         return (CallSiteLinker) cells.get(index);
      }

      /**
       * Either returns the value or rethrows the stored error, so a failed link fails the same way
       * every time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap and accepts only a CallSite whose target type equals arguments[2], the
       * requested MethodType; Errors pass through and other throwables become a
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object callSite = bootstrap.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return callSite;
            }
         } catch (Error fatal) {
            throw fatal;
         } catch (Throwable error) {
            throw new BootstrapMethodError(error);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and Lookup first, then converts its
       * result to the class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               Object constant = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class) arguments[2]).invoke(constant);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error fatal) {
            throw fatal;
         } catch (Throwable error) {
            throw new BootstrapMethodError(error);
         }
      }

      /**
       * Reuses a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException to their Error counterparts and anything
       * else to IncompatibleClassChangeError, keeping the original cause, or the exception itself,
       * as the cause.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
         } else {
            LinkageError translated = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               translated = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               translated = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               translated = new NoSuchFieldError(error.getMessage());
            }

            translated.initCause(error.getCause() == null ? error : error.getCause());
            return (LinkageError) translated;
         }
      }

      /**
       * Uses the same unchecked cast as rethrow, so a throwable from invokeExact leaves the string
       * sites unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
