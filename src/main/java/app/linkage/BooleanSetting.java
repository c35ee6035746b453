/*
 * A boolean configuration setting built on ContainerNode, whose value reads all pass through
 * getCurrent so that a suppressed setting reads as false. The enabled flag and two static flag
 * probes decide isActive and resolve. Each probe calls through a lazily linked MutableCallSite. On
 * its first call the site runs bootstrapSite, which reflectively resolves a Field or Method from a
 * text descriptor, relinks the site to that member, and then invokes it. Descriptors and classes
 * are decoded and cached in the shared cache and strings tables. Linkage results are stored once
 * per cell in Linkage.cells, so threads that race on the first call share one outcome.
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
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Instances share the static cache, strings and table arrays. Per-instance state is the label, the
 * enabled gate and an optional handler.
 */
public class BooleanSetting extends ContainerNode<Boolean, BooleanSetting> {
   private final String label;
   /**
    * Starts false and is written only by setEnabled. While it is false, isActive returns false and
    * resolve skips its probe.
    */
   private boolean enabled;
   @Nullable
   private DataSource handler = null;
   /**
    * Each slot starts either as a String entry or as a preset Class. Once loadClass, resolveField
    * or resolveMethod resolves a slot, the loaded Class, Field or Method replaces the String, so
    * later lookups return it directly.
    */
   private static final Object[] cache = new Object[4];
   /**
    * Exposed only through getTable and setTable.
    */
   private static int[] table;
   /**
    * Holds the decoded text for each cache index. A non-null entry tells decodeIndex that the
    * index is already decoded.
    */
   private static final String[] strings = new String[4];

   static {
      // Must run before any key is resolved, because decodeIndex and loadClass index cache and
      // strings directly.
      initTables();
      if (getTable() != null) {
         setTable(new int[4]);
      }
   }

   /**
    * The name and initial value go to ContainerNode. The label is kept separately for display.
    */
   public BooleanSetting(Object owner, String name, String label, boolean value) {
      super(owner, name, value);
      this.label = label;
   }

   /**
    * Uses the name as the label.
    */
   public BooleanSetting(Object owner, String name, boolean value) {
      this(owner, name, name, value);
   }

   public String getLabel() {
      return label;
   }

   /** Shows the given settings under this one. */
   public BooleanSetting link(ConfigItem<?, ?>... items) {
      return addChildren(items);
   }

   /**
    * Like isEnabled, evaluate, b and isTerminal, this reads through getCurrent, so it reports
    * false while the setting is suppressed, whatever value is stored.
    */
   public boolean isChecked() {
      return getCurrent();
   }

   public String getName18() {
      return getLabel();
   }

   public void setListener(Consumer<Boolean> listener) {
      addHook(listener);
   }

   @Override
   public Boolean isEnabled() {
      return getCurrent();
   }

   public boolean evaluate() {
      return getCurrent();
   }

   public boolean b() {
      return getCurrent();
   }

   /**
    * The suppression check comes before the stored value. The catch only hands the same
    * RenderException back through passThrough, so callers see it unchanged.
    */
   @Override
   public Boolean getCurrent() {
      try {
         if (isSuppressed()) {
            return false;
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }

      return super.getCurrent();
   }

   @Override
   public BooleanSetting asSelf() {
      // Builds a fresh setting with a null owner. Only the name, label, current value and
      // description are passed to it. Because getCurrent is used, a suppressed setting is copied
      // as false.
      return create((Object)null, getName(), getLabel(), getCurrent(), getDescription());
   }

   @Override
   public boolean isTerminal() {
      return getCurrent();
   }

   /**
    * Returns false when disabled or when probeFlagTwo reports true for the fixed key; otherwise it
    * returns true. For example, enabled with the probe returning false gives true.
    */
   public boolean isActive() {
      try {
         if (!enabled) {
            return false;
         } else if (probeFlagTwo(213510827947341L)) {
            return false;
         } else {
            try {
               return true;
            } catch (RenderException e) {
               throw passThrough(e);
            }
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }
   }

   /**
    * When disabled, this is simply getCurrent. When enabled, probeFlagOne must return true for the
    * stored value to show. For example, enabled with the probe returning false gives false even if
    * the stored value is true.
    */
   public Boolean resolve() {
      try {
         if (!enabled) {
            return getCurrent();
         } else if (!probeFlagOne(213510827947341L)) {
            return false;
         } else {
            try {
               return getCurrent();
            } catch (RenderException e) {
               throw passThrough(e);
            }
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }
   }

   @Override
   public boolean canAdopt(ConfigItem<?, ?> builder) {
      return evaluate();
   }

   @Override
   public void setText(String text) {
      try {
         if (text.isEmpty()) {
            return;
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }

      setValue(Boolean.parseBoolean(text));
   }

   /**
    * An unconditional toggle based on getCurrent. A setting that is suppressed but stored as true
    * reads false, so it is set to true.
    */
   public void invert() {
      try {
         setValue(!(Boolean)getCurrent());
      } catch (RenderException e) {
         throw passThrough(e);
      }
   }

   /**
    * Toggles only if isValid accepts the inverted value, and returns whether setValue ran. A
    * rejected value leaves the setting untouched and returns false.
    */
   public boolean update() {
      try {
         boolean inverted = !(Boolean)getCurrent();
         if (isValid(inverted)) {
            setValue(inverted);
            return true;
         } else {
            return false;
         }
      } catch (RenderException e) {
         throw passThrough(e);
      }
   }

   /**
    * Returns this so calls can be chained. setEnabled8 behaves the same way.
    */
   public BooleanSetting setEnabled(boolean enabled) {
      this.enabled = enabled;
      return this;
   }

   public BooleanSetting setEnabled8(boolean enabled) {
      return setEnabled(enabled);
   }

   /**
    * Null until setHandler is called.
    */
   public DataSource getHandler() {
      return handler;
   }

   public void setHandler(DataSource handler) {
      this.handler = handler;
   }

   /**
    * The full factory; the other overloads fill in the name as the label and null as the
    * description.
    */
   public static BooleanSetting create(Object owner, String name, String label, boolean value, String description) {
      BooleanSetting setting = new BooleanSetting(owner, name, label, value);
      setting.setDescription(description);
      return setting;
   }

   public static BooleanSetting create(Object owner, String name, String label, boolean value) {
      return create(owner, name, label, value, (String)null);
   }

   public static BooleanSetting create(Object owner, String name, boolean value, String description) {
      return create(owner, name, name, value, description);
   }

   public static BooleanSetting create(Object owner, String name, boolean value) {
      return create(owner, name, value, (String)null);
   }

   /**
    * Returns its argument, so callers can write throw passThrough(e) and the compiler sees the
    * throw.
    */
   private static RenderException passThrough(RenderException e) {
      return e;
   }

   /**
    * The unchecked cast to T lets a checked Throwable leave a method that does not declare it. The
    * RuntimeException return type lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Links call site cell 0 on first use, using bootstrapHandle with this class's lookup, an empty
    * name and flagType. If linking fails, the LinkageError is stored, so every later call rethrows
    * that same error.
    */
   private static boolean probeFlagOne(long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // keep uses compare-and-set, so when threads race, all of them end up using the first
            // Linkage stored.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         // The long argument and the boolean cast must exactly match flagType, or invokeExact
         // throws WrongMethodTypeException.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(key);
      } catch (Throwable thrown) {
         // Any Throwable from the target, checked or not, is rethrown unchanged.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches in cell 1 a handle to a static method of this class with bootstrapType. Reflective
    * failures are stored as the matching LinkageError produced by Linkage.failure.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BooleanSetting.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (Lookup, String, MethodType) returning CallSite, the same shape as bootstrap.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, (Class[])parameters);
   }

   /**
    * (long) returning boolean, which is the exact type both probes invoke with.
    */
   private static MethodType flagType() {
      Class[] parameters = new Class[]{Long.TYPE};
      return MethodType.methodType(Boolean.TYPE, (Class[])parameters);
   }

   /**
    * Same as probeFlagOne but uses cell 3, so the two probes keep separate call sites, and each is
    * relinked on its own first call.
    */
   private static boolean probeFlagTwo(long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * The site's first target collects the call arguments into an Object[] and forwards them,
    * together with lookup, site, name and type, to bootstrapSite. explicitCastArguments adapts its
    * Object result to the site type, for example boolean.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = bootstrapSiteHandle();
         // With flagType, parameterCount is 1, so the single long key becomes a one-element array.
         handle = handle.asCollector(Object[].class, type.parameterCount());
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception e) {
         // The name and type are added to the message to show which site failed.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   // The first character of the site name selects the member kind: field getters/setters or virtual/static/special calls.
   private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      // The key is passed unchanged to resolveField or resolveMethod, which map it to a cache
      // slot.
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // Kinds 'L', 186, 242 and 213 take the field branch; every other kind resolves a method.
         if (kind != 'L' && kind != 186 && kind != 242 && kind != 213) {
            method = resolveMethod(key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            // The method type is rebuilt from the reflected return and parameter types, so the
            // lookup binds that exact overload.
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 'Z') {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == 207) {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               // Any method kind other than 'Z' or 207 is looked up with findSpecial, using the
               // declaring class as the special caller.
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'L') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == 186) {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == 242) {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         // Adds an ignored long as the last parameter so the handle accepts the trailing key the
         // site passes. For example, with site type (long)boolean the count is 1, so a no-argument
         // static method becomes (long)R.
         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
         return handle;
      } catch (Exception e) {
         // Names the field or method if resolution got that far, and " null " otherwise.
         throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + e.toString());
      }
   }

   /**
    * Runs on a site's first call. The key is the last array element. The site is relinked first so
    * later calls go straight to the member, and then this first call is completed.
    */
   private static Object bootstrapSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // Uses invoke rather than invokeExact so the boxed Object[] elements can be unboxed to
         // the handle's parameter types.
         return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         // Rethrows the target's Throwable unchanged rather than wrapping it.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Matches bootstrapSite: five parameters returning Object, which is the shape bootstrap
    * collects arguments into.
    */
   private static MethodType bootstrapSiteType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, (Class[])parameters);
   }

   /**
    * Caches the bootstrapSite handle in cell 2 in the same way bootstrapHandle uses cell 1.
    */
   private static MethodHandle bootstrapSiteHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(BooleanSetting.class, "", bootstrapSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The descriptor has three parts separated by char 8: a base-36 owner key, the field name and a
    * base-36 type key. The search walks the superclass chain, checking each class's declared
    * fields and then its interfaces recursively.
    */
   private static Field resolveField(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if (cached instanceof String) {
         String descriptor = strings[index];
         int end = descriptor.indexOf(8);
         // Radix 36 reads digits and letters, so "z" is 35 and "10" is 36.
         long ownerKey = Long.parseLong(descriptor.substring(0, end), 36);
         Class owner = loadClass(ownerKey);
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, end);
         start = end + 1;
         long typeKey = Long.parseLong(descriptor.substring(start), 36);
         Class fieldType = loadClass(typeKey);
         Class current = owner;

         Field found;
         while((found = findDeclaredField(current, fieldName, fieldType)) == null) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  found = findField(interfaces[i], fieldName, fieldType);
                  if (found != null) {
                     break;
                  }
               }

               if (found != null) {
                  break;
               }
            }

            // Reaching Object without a match throws, naming the owner, the field type and the
            // field name.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass is replaced by the class loaded from a fixed key, and the walk
            // continues from there.
            if (current == null) {
               current = loadClass(208019068818025L);
            }
         }

         // Replacing the String with the Field makes later calls for this key return at once.
         cache[index] = found;
         cached = found;
      }

      return (Field)cached;
   }

   /**
    * The descriptor is a base-36 owner key, the method name, and then each type key followed by a
    * char 8 terminator. Parameters come first and the return type last.
    */
   private static Method resolveMethod(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];
      if (cached instanceof String) {
         String descriptor = strings[index];
         int end = descriptor.indexOf(8);
         long ownerKey = Long.parseLong(descriptor.substring(0, end), 36);
         Class owner = loadClass(ownerKey);
         int start = end + 1;
         end = descriptor.indexOf(8, start);
         String methodName = descriptor.substring(start, end);
         start = end;
         int count = -1;

         // Counts the separators after the name. For "O\bn\bA\bB\bR\b", count ends at 3, so
         // paramCount is 2. The last type needs its terminator, or its substring end would be -1.
         do {
            ++count;
            ++start;
         } while((start = descriptor.indexOf(8, start)) > -1);

         // The last listed type is the return type, the others are the parameter types.
         int paramCount = count - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         start = end + 1;

         // Types are loaded in order, so returnType ends up holding the last key, and the earlier
         // ones fill paramTypes.
         for(int i = 0; i < count; ++i) {
            end = descriptor.indexOf(8, start);
            long typeKey = Long.parseLong(descriptor.substring(start, end), 36);
            returnType = loadClass(typeKey);
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         Method found;
         // The first pass checks only declared methods up the superclass chain. It stops at
         // Object, or after loading the fallback class when the superclass is null.
         while((found = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes)) == null) {
            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = loadClass(208019068818025L);
               break;
            }
         }

         // The second pass searches each class's interfaces recursively, moving up from the owner.
         if (found == null) {
            current = owner;

            while(true) {
               Class[] interfaces = current.getInterfaces();
               if (interfaces != null) {
                  for(int i = 0; i < interfaces.length; ++i) {
                     found = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                     if (found != null) {
                        break;
                     }
                  }
               }

               if (found != null) {
                  break;
               }

               if (current.getName().equals("java.lang.Object")) {
                  break;
               }

               current = current.getSuperclass();
               if (current == null) {
                  current = loadClass(208019068818025L);
               }
            }
         }

         // Reports the owner, return type, name and comma-separated parameter types before
         // throwing.
         if (found == null) {
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for(int i = 0; i < paramCount; ++i) {
               message.append(paramTypes[i].getName());
               if (i + 1 < paramCount) {
                  message.append(", ");
               }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
         }

         cache[index] = found;
         cached = found;
      }

      return (Method)cached;
   }

   /**
    * The name must be equal and the type identical; the first match in getDeclaredFields order
    * wins.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Searches depth-first: the type's own fields first, then each superinterface in order.
    */
   private static Field findField(Class type, String name, Class fieldType) {
      Field found = findDeclaredField(type, name, fieldType);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findField(interfaces[i], name, fieldType);
               if (found != null) {
                  break;
               }
            }

            if (found != null) {
               return found;
            }
         }

         return null;
      }
   }

   /**
    * Requires an equal name, an identical return type, the same arity and identical parameter
    * classes. A subtype does not count as a match.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = type.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == paramCount) {
               boolean matches = true;

               for(int j = 0; j < paramCount; ++j) {
                  if (actualTypes[j] != paramTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Searches depth-first: the type's own methods first, then each superinterface, returning the
    * first hit.
    */
   private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method found = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               found = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   /**
    * A String slot is loaded with Class.forName on its decoded text and replaced by the Class. Any
    * other slot, such as the preset boolean class in slot 1, is returned as it is.
    */
   private static Class loadClass(long key) {
      int index = decodeIndex(key);
      Object cached = cache[index];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(strings[index]);
            cache[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         // Only the failure's text is kept in the new exception's message.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   // Decodes the table entry selected by the key's top bits once and stores the result in strings.
   private static int decodeIndex(long key) {
      // The bits from 46 up select the slot. With four-entry tables, the result must be between 0
      // and 3.
      int index = (int)(key >>> 46);
      if (strings[index] != null) {
         return index;
      } else {
         Object cached = cache[index];
         // Slots that are already resolved, or preset to a non-String, need no decoding.
         if (!(cached instanceof String)) {
            return index;
         } else {
            char[] chars = ((String)cached).toCharArray();
            byte shift = 0;
            // Bits 42 to 47 choose an offset. Value 63 falls to the default case.
            switch((int)(key >>> 42 & 63L)) {
            case 0:
               shift = 2;
               break;
            case 1:
               shift = 48;
               break;
            case 2:
               shift = 23;
               break;
            case 3:
               shift = 25;
               break;
            case 4:
               shift = 63;
               break;
            case 5:
               shift = 59;
               break;
            case 6:
               shift = 47;
               break;
            case 7:
               shift = 20;
               break;
            case 8:
               shift = 30;
               break;
            case 9:
               shift = 45;
               break;
            case 10:
               shift = 31;
               break;
            case 11:
               shift = 8;
               break;
            case 12:
               shift = 54;
               break;
            case 13:
               shift = 16;
               break;
            case 14:
               shift = 24;
               break;
            case 15:
               shift = 39;
               break;
            case 16:
               shift = 18;
               break;
            case 17:
               shift = 60;
               break;
            case 18:
               shift = 0;
               break;
            case 19:
               shift = 55;
               break;
            case 20:
               shift = 14;
               break;
            case 21:
               shift = 26;
               break;
            case 22:
               shift = 5;
               break;
            case 23:
               shift = 32;
               break;
            case 24:
               shift = 50;
               break;
            case 25:
               shift = 12;
               break;
            case 26:
               shift = 15;
               break;
            case 27:
               shift = 44;
               break;
            case 28:
               shift = 3;
               break;
            case 29:
               shift = 56;
               break;
            case 30:
               shift = 58;
               break;
            case 31:
               shift = 37;
               break;
            case 32:
               shift = 6;
               break;
            case 33:
               shift = 7;
               break;
            case 34:
               shift = 10;
               break;
            case 35:
               shift = 57;
               break;
            case 36:
               shift = 35;
               break;
            case 37:
               shift = 49;
               break;
            case 38:
               shift = 22;
               break;
            case 39:
               shift = 11;
               break;
            case 40:
               shift = 29;
               break;
            case 41:
               shift = 42;
               break;
            case 42:
               shift = 9;
               break;
            case 43:
               shift = 46;
               break;
            case 44:
               shift = 28;
               break;
            case 45:
               shift = 27;
               break;
            case 46:
               shift = 19;
               break;
            case 47:
               shift = 40;
               break;
            case 48:
               shift = 38;
               break;
            case 49:
               shift = 34;
               break;
            case 50:
               shift = 52;
               break;
            case 51:
               shift = 51;
               break;
            case 52:
               shift = 13;
               break;
            case 53:
               shift = 33;
               break;
            case 54:
               shift = 17;
               break;
            case 55:
               shift = 21;
               break;
            case 56:
               shift = 41;
               break;
            case 57:
               shift = 4;
               break;
            case 58:
               shift = 53;
               break;
            case 59:
               shift = 61;
               break;
            case 60:
               shift = 1;
               break;
            case 61:
               shift = 36;
               break;
            case 62:
               shift = 62;
               break;
            default:
               shift = 43;
            }

            int offset = shift;
            int[] masks = new int[6];

            for(int i = 0; i < 6; ++i) {
               // Takes six 7-bit groups, from bits 35–41 down to bits 0–6, subtracts the offset
               // and wraps the result into 0..127. For example, a group of 5 with offset 20 gives
               // -15 + 128 = 113.
               int mask = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            // The masks repeat every six characters. A zero mask stops decoding there: if masks[2]
            // is 0, only characters 0 and 1 change.
            for(int i = 0; i < chars.length; ++i) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            // Storing the text marks this slot as decoded for later calls.
            strings[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Slots 0, 2 and 3 start as String entries, so they are treated as unresolved. Slot 1 is preset
    * to the boolean primitive class.
    */
   private static void initTables() {
      cache[0] = "";
      cache[1] = Boolean.TYPE;
      strings[1] = "java/lang/Boolean";
      cache[2] = "";
      cache[3] = "";
   }

   /**
    * Returns the shared static array, not a copy.
    */
   public static int[] getTable() {
      return table;
   }

   public static void setTable(int[] table) {
      BooleanSetting.table = table;
   }

   /**
    * A write-once record holding either a linked value or the LinkageError from the first attempt
    * to link it.
    */
   private static final class Linkage {
      /**
       * Cell 0 holds probeFlagOne's site, 1 the bootstrap handle, 2 the bootstrapSite handle, and
       * 3 probeFlagTwo's site.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first write to a cell succeeds. The cell's current content is returned, which may
       * have been stored by another thread.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a failed link fails the same way each
       * time.
       */
      Object get() {
         if (error != null) {
            throw error;
         } else {
            return value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
       * equals arguments[2]. Errors propagate unchanged; any other Throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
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

      /**
       * Requires a bootstrap with at least two parameters, the first being Lookup. Its result is
       * passed through identity on the class in arguments[2], which casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError: an existing LinkageError cause is returned as
       * it is. Otherwise the failure becomes IllegalAccessError, NoSuchMethodError,
       * NoSuchFieldError or IncompatibleClassChangeError, with its cause, or the failure itself,
       * attached as the cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Like sneakyThrow, rethrows any Throwable unchanged, checked or not.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
