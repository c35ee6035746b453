/*
 * Draws a small 18 by 17 status badge that positions a child SidebarRow built from a TextValue,
 * then paints a one-pixel bar and a short centered label near its right edge, both coloured by two
 * Gradient animations that update and refresh step forward. The label text comes from a lazily
 * linked call site: linkedSiteString builds it through a bootstrap whose type matches
 * bootstrapCallSite, and that site's first call reaches a collector with the shape of
 * bootstrapInvoke, which asks resolveHandle to turn a packed long id into a field accessor or
 * method handle via resolveField, resolveMethod and resolveClass. Those resolvers share two
 * five-slot arrays: resolvedCache holds either a slot's source text or its resolved Class, Field
 * or Method, and stringTable holds the text decodeSlot produces from it. CallSiteLinker memoises
 * each linked handle, or the linkage error it raised, in one of three atomic cells so later calls
 * reuse the first stored outcome.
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

public class StatusIndicator extends Component2 {

   /**
    * Source of the text shown by the child row; also exposed through getHost.
    */
   private final TextValue host;
   /**
    * Fades from fully transparent black to the accent colour; drives the colour of the thin bar
    * painted in paint.
    */
   private final Gradient shadow = new Gradient(.15, new Color(0, 0, 0, 0), Palette.ACCENT);
   /**
    * Fades from fully transparent black to white; drives the colour of the centered label.
    */
   private final Gradient highlight = new Gradient(.15, new Color(0, 0, 0, 0), Color.WHITE);
   /**
    * The only child; paint repositions it every frame before super.paint draws it.
    */
   private final SidebarRow child;

   public TextValue getHost() {
      return host;
   }

   /**
    * The child is created with this indicator as its parent and the same host, then registered as
    * the sole child so super.paint draws it.
    */
   public StatusIndicator(TextValue host) {
      this.host = host;
      child = new SidebarRow(this, host);
      setEnabled(true);
      addChildren(new Component2[]{child});
   }

   @Override
   public double getPreferredWidth() {
      return 18;
   }

   @Override
   public double getPreferredHeight() {
      return 17;
   }

   @Override
   public void paint() {
      // Children are placed 3 pixels in from the top-left corner; this must precede super.paint or
      // the child would draw at its previous position.
      child.setX(getX() + 3);
      child.setY(getY()
                  + 3);
      super.paint();
      // A 6 by 1 bar starting 4 pixels left of the right edge and 3 pixels down, coloured by the
      // current shadow gradient value.
      RenderUtils.drawFilledRect(getX() + getWidth() - 4, getY() + 3,
                                 6, 1, shadow.getColor());
      // The label is centered half a pixel left of the bar start and 2 pixels down; its text is
      // fetched through the linked call site on every paint.
      Notifications.drawTextCentered(highlight.getColor(), (float) (getX() + getWidth() - 4.5), (float) (getY() + 2),
                                     linkedSiteString(8529, 306671245041006L),
                                     7, 7,
                                     false);
   }

   @Override
   public void update() {
      // Gradients advance only while the indicator is visible, so a hidden badge freezes its fade
      // state.
      try {
         if (!isHidden()) {
            shadow.step();
            highlight.step();
         }
      } catch (HookException e) {
         // passThrough returns the same exception, so it is rethrown unchanged; the call form just
         // lets the compiler see a throw.
         throw passThrough(e);
      }
   }

   @Override
   public void refresh() {
      // Unlike update, steps both gradients regardless of whether the indicator is hidden.
      shadow.step();
      highlight.step();
   }

   /**
    * Decoded text for each slot; null until decodeSlot fills it, except slot 1, which initTables
    * presets.
    */
   private static final String[] stringTable = new String[5];

   /**
    * Per-slot cache: a String means the slot is unresolved, any other value is the resolved Class,
    * Field or Method that replaces it after the first lookup.
    */
   private static final Object[] resolvedCache = new Object[5];

   static {
      // Must run before any resolver or decodeSlot call, since both read these arrays and every
      // slot would otherwise be null.
      initTables();
   }

   /**
    * Searches only fields declared directly on clazz, requiring an exact name match and an
    * identical type (a subtype does not match); returns null when none fits.
    */
   private static Field findDeclaredField(Class clazz, String fieldname, Class type) {
      Field[] fields = clazz.getDeclaredFields();
      for (Field field : fields) {
         if (field.getName().equals(fieldname) &&
            (field.getType() == type))
         {
            return field;
         }
      }
      return null;
   }

   /**
    * Recurses depth-first through superinterfaces only, never superclasses, returning the first
    * match found.
    */
   private static Field findFieldInHierarchy(Class clazz, String fieldname, Class type) {
      Field field = findDeclaredField(clazz, fieldname, type);
      if (field != null) {
         return field;
      }
      Class[] intfs = clazz.getInterfaces();
      if (intfs != null) {
         for (int i = 0; i < intfs.length; i++) {
            field = findFieldInHierarchy(intfs[i], fieldname, type);
            if (field != null) {
               return field;
            }
         }
      }
      return null;
   }

   /**
    * Slot text has the form classId, char 8, field name, char 8, typeId, with both ids written in
    * base 36; for example the text a, separator, x, separator, b would resolve class id 10, field
    * x and type id 11.
    */
   private static Field resolveField(long id) {
      int phraseID = decodeSlot(id);
      Object phrase = resolvedCache[phraseID];
      if (phrase instanceof String) {
         Class clazz = null;
         Field field = null;

         String decodedFieldReferenceData = stringTable[phraseID];

         // Distill a String containing the field reference information into a series of Strings.
         int descriptorIndex = 0;
         int nextDescriptorIndex = decodedFieldReferenceData.indexOf((char) 8, descriptorIndex);
         // Class and type ids are themselves packed ids resolved through resolveClass, so they
         // decode and cache their own slots.
         clazz = resolveClass(Long.parseLong(decodedFieldReferenceData.substring(descriptorIndex, nextDescriptorIndex), 36));
         descriptorIndex = nextDescriptorIndex + 1;
         nextDescriptorIndex = decodedFieldReferenceData.indexOf((char) 8, descriptorIndex);
         String fieldname = decodedFieldReferenceData.substring(descriptorIndex, nextDescriptorIndex);
         descriptorIndex = nextDescriptorIndex + 1;
         Class type = resolveClass(Long.parseLong(decodedFieldReferenceData.substring(descriptorIndex), 36));


         Class origClazz = clazz;

         boolean found = false;
         // Each level checks declared fields first, then that class's interfaces, then moves to
         // the superclass; the search ends at java.lang.Object.
         while (!found) {
            field = findDeclaredField(clazz, fieldname, type);
            if (field != null) {
               // Storing the Field over the source string makes every later call skip parsing and
               // return at the final cast.
               resolvedCache[phraseID] = field;
               found = true;
               break;
            }

            if (clazz.getName().equals("java.lang.Object")) {
               break;
            }

            Class[] intfs = clazz.getInterfaces();
            if (intfs != null) {
               for (int i = 0; i < intfs.length; i++) {
                  field = findFieldInHierarchy(intfs[i], fieldname, type);
                  if (field != null) {
                     resolvedCache[phraseID] = field;
                     found = true;
                     break;
                  }
               }
            }
            if (found) {
               break;
            }
            clazz = clazz.getSuperclass();
            // A null superclass falls back to the class resolved from a fixed id so the loop still
            // has a class to inspect.
            if (clazz == null) {
               clazz = resolveClass(234153117438001L);
            }

         }
         if (found) {
            return field;
         } else {
            // Reaching here means no level matched; the message names the starting class, field
            // type and field name.
            StringBuffer sb = new StringBuffer();

            sb.append("NoSuchFieldException in ").append(origClazz.getName())
               .append(' ').append(type.getName()).append(' ').append(fieldname);

            throw new RuntimeException(sb.toString());
         }
      }
      return (Field) phrase;
   }

   /**
    * Matches name, identical return type, exact parameter count and identical parameter types in
    * order; paramsArray must hold at least paramCount entries.
    */
   private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] paramsArray) {
      Method[] methods = clazz.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) &&
            (method.getReturnType() == returnType))
         {
            Class[] paramTypes = method.getParameterTypes();
            if (paramTypes.length == paramCount) {
               boolean match = true;
               for (int i = 0; i < paramCount; i++) {
                  if (paramTypes[i] != paramsArray[i]) {
                     match = false;
                     break;
                  }
               }
               if (match) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   /**
    * Like findFieldInHierarchy, recurses through superinterfaces only, returning the first match.
    */
   private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int paramCount, Class[] paramsArray) {
      Method method = findDeclaredMethod(clazz, name, returnType, paramCount, paramsArray);
      if (method != null) {
         return method;
      }
      Class[] intfs = clazz.getInterfaces();
      if (intfs != null) {
         for (int i = 0; i < intfs.length; i++) {
            method = findMethodInHierarchy(intfs[i], name, returnType, paramCount, paramsArray);
            if (method != null) {
               return method;
            }
         }
      }
      return null;
   }

   /**
    * Slot text is classId, name, then each parameter type id and finally the return type id, every
    * type id followed by char 8; text C, N, P, R each followed by a separator gives one parameter
    * P and return type R.
    */
   private static Method resolveMethod(long id) {
      Class clazz = null;
      int phraseID;
      phraseID = decodeSlot(id);
      Object phrase = resolvedCache[phraseID];
      if (phrase instanceof String) {
         Class returnType = null;
         String name = null;
         Class[] paramsArray;

         String decodedMethodReferenceData = stringTable[phraseID];

         // Distill a String containing the method reference information into a series of Strings.
         int descriptorIndex = 0;
         int nextDescriptorIndex = decodedMethodReferenceData.indexOf((char) 8, descriptorIndex);
         clazz = resolveClass(Long.parseLong(decodedMethodReferenceData.substring(descriptorIndex, nextDescriptorIndex), 36));
         descriptorIndex = nextDescriptorIndex + 1;
         nextDescriptorIndex = decodedMethodReferenceData.indexOf((char) 8, descriptorIndex);
         name = decodedMethodReferenceData.substring(descriptorIndex, nextDescriptorIndex);
         descriptorIndex = nextDescriptorIndex + 1;
         int descriptorsCount = -1;
         // Counts the type ids after the name: for C, N, P, R with trailing separators the scan
         // finds two more separators, so descriptorsCount is 2 and paramsArray gets length 1.
         while (true) {
            descriptorsCount++;
            nextDescriptorIndex++;
            nextDescriptorIndex = decodedMethodReferenceData.indexOf((char) 8, nextDescriptorIndex);
            if (nextDescriptorIndex <= -1) {
               break;
            }
         }
         paramsArray = new Class[descriptorsCount - 1];
         // Every id is parsed into returnType, but only the first descriptorsCount minus one are
         // kept as parameters, so the last id parsed remains the return type.
         for (int i = 0; i < descriptorsCount; i++, descriptorIndex = nextDescriptorIndex + 1) {
            nextDescriptorIndex = decodedMethodReferenceData.indexOf((char) 8, descriptorIndex);
            returnType = resolveClass(Long.parseLong(decodedMethodReferenceData.substring(descriptorIndex, nextDescriptorIndex), 36));
            if (i < paramsArray.length) {
               paramsArray[i] = returnType;
            }
         }
         Class origClazz = clazz;
         int paramCount = paramsArray.length;

         boolean found = false;

         Method method = null;

         // First pass walks the superclass chain checking declared methods only.
         while (!found) {
            method = findDeclaredMethod(clazz, name, returnType, paramCount, paramsArray);
            if (method != null) {
               resolvedCache[phraseID] = method;
               found = true;
               break;
            }

            if (clazz.getName().equals("java.lang.Object")) {
               break;
            }
            clazz = clazz.getSuperclass();

            if (clazz == null) {
               resolveClass(234153117438001L);
               break;
            }
         }

         // Second pass restarts at the original class and checks the interfaces of each class up
         // the chain.
         clazz = origClazz;

         while (!found) {
            Class[] intfs = clazz.getInterfaces();

            if (intfs != null) {
               for (int i = 0; i < intfs.length; i++) {
                  method = findMethodInHierarchy(intfs[i], name, returnType, paramCount, paramsArray);
                  if (method != null) {
                     resolvedCache[phraseID] = method;
                     found = true;
                     break;
                  }
               }
            }

            // check to see if we've reached the root class and can stop looking
            if (found || clazz.getName().equals("java.lang.Object")) {
               break;
            }

            clazz = clazz.getSuperclass();

            if (clazz == null) {
               clazz = resolveClass(234153117438001L);
            }
         }

         if (found) {
            return method;
         } else {

            // The message lists the starting class, return type, name and parameter type names in
            // order.
            StringBuffer sb = new StringBuffer();

            sb.append("NoSuchMethodException in ").append(origClazz.getName()).append(' ')
               .append(returnType.getName()).append(' ').append(name).append('(');

            for (int i = 0; i < paramCount; i++) {
               sb.append(paramsArray[i].getName());
               if (i + 1 < paramCount) sb.append(", ");
            }

            sb.append(')');

            throw new RuntimeException(sb.toString());
         }
      }



      // Reached only when the slot already holds a resolved Method.
      return (Method) phrase;
   }

   /**
    * Slot 1 already holds Integer.TYPE, so it returns without decoding or loading; other slots
    * load the class named by their decoded text and cache it.
    */
   private static Class resolveClass(long id) {
      Class result = null;
      int phraseID = decodeSlot(id);
      Object phrase = resolvedCache[phraseID];
      try {
         if (phrase instanceof String) {
            result = Class.forName(stringTable[phraseID]);
            resolvedCache[phraseID] = result;
            return result;
         }
      } catch (Exception e) {
         // Any loading failure is rethrown as a RuntimeException carrying only the original
         // exception's text.
         throw new RuntimeException(e.toString());
      }
      result = (Class) phrase;
      return result;
   }


   /**
    * Identity helper that lets a caller write throw passThrough(e).
    */
   private static HookException passThrough(HookException m) {
      return m;
   }

   /**
    * The initial target collects all call arguments into one Object array and prepends the lookup,
    * this site, the envelope and the type, so the first invocation reaches the bootstrap handle,
    * which can relink the site.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup invoker, String vmEnvelope, MethodType htm) {
      MutableCallSite cs = new MutableCallSite(htm);
      try {
         MethodHandle hookClass_init_Handle = bootstrapHandle();

         hookClass_init_Handle = hookClass_init_Handle.asCollector(Object[].class, htm.parameterCount());

         MethodHandle target = MethodHandles.insertArguments(hookClass_init_Handle, 0, invoker, cs, vmEnvelope, htm);
         // Casting to htm makes the target's type equal the site's type, which setTarget requires.
         target = MethodHandles.explicitCastArguments(target, htm);
         cs.setTarget(target);
      } catch (Exception ex) {
         StringBuilder sb = new StringBuilder();
         sb.append("").append(" : ").append(vmEnvelope).append(" : ").append(htm.toString());
         throw new RuntimeException(sb.toString(), ex);
      }
      return cs;
   }


   /**
    * The last argument must be a Long carrying the packed id; the resolved handle is installed on
    * the site so later calls go straight to it, and this first call is completed by spreading args
    * into it.
    */
   private static Object bootstrapInvoke(MethodHandles.Lookup invoker, MutableCallSite cs, String vmEnvelope, MethodType htm, Object[] args) {
      MethodHandle target;
      try {
         target = resolveHandle(invoker, cs, vmEnvelope, htm, ((Long) args[(args.length - 1)]).longValue());
      } catch (Throwable ex) {
         // rethrow lets checked throwables escape unchanged without being declared.
         throw rethrow(ex);
      }
      target = MethodHandles.explicitCastArguments(target, htm);
      cs.setTarget(target);

      MethodHandle spreader = target.asSpreader(Object[].class, args.length);
      try {
         return spreader.invoke(args);
      } catch (Throwable ex) {
         throw rethrow(ex);
      }
   }


   /**
    * The first character of vmEnvelope selects the access kind; id picks the slot that names the
    * member.
    */
   private static MethodHandle resolveHandle(MethodHandles.Lookup invoker, MutableCallSite cs, String vmEnvelope, MethodType htm, long id) {

      MethodHandle target = null;

      Field field = null;
      Method method = null;

      char opcode = vmEnvelope.charAt(0);

      try {
         // 'Y', 'e', 'M' and 'v' select field accessors; any other opcode selects a method.
         if ((opcode == 'Y') || (opcode == 'e') || (opcode == 'M') || (opcode == 'v')) {
            field = resolveField(id);

            Class clazz = field.getDeclaringClass();

            String fieldname = field.getName();

            Class fieldType = field.getType();

            if (opcode == 'Y') {
               target = invoker.findGetter(clazz, fieldname, fieldType);
            }
            else if (opcode == 'e') {
               target = invoker.findSetter(clazz, fieldname, fieldType);
            }
            else if (opcode == 'M') {
               target = invoker.findStaticGetter(clazz, fieldname, fieldType);
            }
            else {
               target = invoker.findStaticSetter(clazz, fieldname, fieldType);
            }
         } else {
            method = resolveMethod(id);

            Class clazz = method.getDeclaringClass();

            String methodname = method.getName();

            MethodType htmfromMethod = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

            if (opcode == 'F') {
               target = invoker.findVirtual(clazz, methodname, htmfromMethod);
            }
            else if (opcode == '\u00d5') {
               target = invoker.findStatic(clazz, methodname, htmfromMethod);
            }
            else {
               target = invoker.findSpecial(clazz, methodname, htmfromMethod, clazz);
            }
         }
         // Inserts an ignored long parameter at the last position, so a handle taking one Object
         // accepts an Object and the trailing id, matching the site type.
         target = MethodHandles.dropArguments(target, htm.parameterCount() - 1, Long.TYPE);
      } catch (Exception frse) {
         // Wraps any lookup failure with the exception class, the member resolved so far (or null)
         // and the failure text.
         StringBuilder sb = new StringBuilder();
         sb.append(frse.getClass().getName()).append(" : ")
            .append((field != null) ? field.toString() : (method != null) ? method.toString() : " null ")
            .append(" : ").append(frse.toString());
         throw new RuntimeException(sb.toString());
      }

      return target;
   }

   /**
    * Cell 0 caches the handle to a static method of this class with bootstrapType; reflective
    * failures are converted to a LinkageError and cached so each later call rethrows that same
    * error from get.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               0,
               MethodHandles.lookup()
                  .findStatic(
                     StatusIndicator.class,
                     "",
                     bootstrapType()
                  ),
               null
            );
         } catch (ReflectiveOperationException failure) {
            linked = CallSiteLinker.keep(0, null, CallSiteLinker.failure(failure));
         } catch (LinkageError failure) {
            linked = CallSiteLinker.keep(0, null, failure);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Lookup, call site, envelope string, call type and collected arguments, returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters =
         {MethodHandles.Lookup.class,
          MutableCallSite.class,
          String.class,
          MethodType.class,
          Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same pattern as bootstrapHandle, using cell 2 and the three-argument type that returns a
    * CallSite.
    */
   private static MethodHandle siteHandle() {
      CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               2,
               MethodHandles.lookup()
                  .findStatic(
                     StatusIndicator.class,
                     "",
                     siteBootstrapType()
                  ),
               null
            );
         } catch (ReflectiveOperationException failure) {
            linked = CallSiteLinker.keep(2, null, CallSiteLinker.failure(failure));
         } catch (LinkageError failure) {
            linked = CallSiteLinker.keep(2, null, failure);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType siteBootstrapType() {
      Class<?>[] parameters =
         {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Type of the label's call site: takes an int and a long and returns a String.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Cell 1 holds the linked CallSite; site already verified its target type equals
    * stringSiteType, which invokeExact requires for these int and long arguments.
    */
   private static String linkedSiteString(int a0, long a1) {
      CallSiteLinker linked = (CallSiteLinker) CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(
               1,
               CallSiteLinker.site(siteHandle(), MethodHandles.lookup(), "", stringSiteType()),
               null
            );
         } catch (LinkageError failure) {
            linked = CallSiteLinker.keep(1, null, failure);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(a0, a1);
      } catch (Throwable failure) {
         // pass rethrows the failure unchanged, including checked throwables.
         throw CallSiteLinker.pass(failure);
      }
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking; get returns the value
    * or throws the error.
    */
   private static final class CallSiteLinker {
      /**
       * Cell 0 holds the bootstrap handle, cell 1 the label call site, cell 2 the site bootstrap
       * handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first stored entry if two threads race, and the cell's current
       * entry is returned, which may be the other thread's.
       */
      static CallSiteLinker keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinker(value, error));
         return (CallSiteLinker) cells.get(index);
      }

      Object get() {
         if (error != null) throw error;
         return value;
      }

      /**
       * Invokes the bootstrap with args and requires a CallSite whose target type equals args[2];
       * errors propagate as-is and any other throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object created = bootstrap.invokeWithArguments(args);
            if (!(created instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) created).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return created;
         } catch (Error failure) {
            throw failure;
         } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
       * result through an identity handle for the class in args[2], which checks the result
       * against that type.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
               throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error failure) {
            throw failure;
         } catch (Throwable failure) {
            throw new BootstrapMethodError(failure);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError subtype, defaulting to
       * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException failure) {
         if (failure.getCause() instanceof LinkageError)
            return (LinkageError) failure.getCause();
         LinkageError linkage = new IncompatibleClassChangeError(failure.getMessage());
         if (failure instanceof IllegalAccessException)
            linkage = new IllegalAccessError(failure.getMessage());
         if (failure instanceof NoSuchMethodException)
            linkage = new NoSuchMethodError(failure.getMessage());
         if (failure instanceof NoSuchFieldException)
            linkage = new NoSuchFieldError(failure.getMessage());
         linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
         return linkage;
      }

      /**
       * The cast to T is erased, so any throwable escapes without a throws clause; the return type
       * only lets callers write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
         throw ((T) failure);
      }
   }

   /**
    * Same unchecked rethrow as CallSiteLinker.pass.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
      throw ((T) ex);
   }

   // Decodes the slot's string in place, using six key bytes taken from the id.
   private static int decodeSlot(long id) {
      int n;
      // The top 18 bits of id give the slot index, which must be less than 5, the table length.
      int zeroArrayIndex = (int) (id >>> 46);

      // Decoding happens at most once per slot; an already decoded slot returns at once.
      if (stringTable[zeroArrayIndex] != null) return zeroArrayIndex;

      Object phrase = resolvedCache[zeroArrayIndex];

      // A slot already holding a resolved object has nothing to decode.
      if (!(phrase instanceof String)) return zeroArrayIndex;

      // Bits 42 to 47 select the offset subtracted from every key; context 0 gives 46 and context
      // 63 falls to the default 48.
      int context = (int) (id >>> 42 & 0x3FL);

      switch (context) {
         case 0:
            n = 46;
            break;
         case 1:
            n = 29;
            break;
         case 2:
            n = 50;
            break;
         case 3:
            n = 51;
            break;
         case 4:
            n = 61;
            break;
         case 5:
            n = 43;
            break;
         case 6:
            n = 44;
            break;
         case 7:
            n = 59;
            break;
         case 8:
            n = 17;
            break;
         case 9:
            n = 55;
            break;
         case 10:
            n = 42;
            break;
         case 11:
            n = 18;
            break;
         case 12:
            n = 9;
            break;
         case 13:
            n = 26;
            break;
         case 14:
            n = 58;
            break;
         case 15:
            n = 20;
            break;
         case 16:
            n = 56;
            break;
         case 17:
            n = 41;
            break;
         case 18:
            n = 5;
            break;
         case 19:
            n = 60;
            break;
         case 20:
            n = 33;
            break;
         case 21:
            n = 0;
            break;
         case 22:
            n = 4;
            break;
         case 23:
            n = 23;
            break;
         case 24:
            n = 47;
            break;
         case 25:
            n = 49;
            break;
         case 26:
            n = 11;
            break;
         case 27:
            n = 31;
            break;
         case 28:
            n = 38;
            break;
         case 29:
            n = 25;
            break;
         case 30:
            n = 32;
            break;
         case 31:
            n = 7;
            break;
         case 32:
            n = 24;
            break;
         case 33:
            n = 21;
            break;
         case 34:
            n = 8;
            break;
         case 35:
            n = 62;
            break;
         case 36:
            n = 45;
            break;
         case 37:
            n = 6;
            break;
         case 38:
            n = 54;
            break;
         case 39:
            n = 16;
            break;
         case 40:
            n = 13;
            break;
         case 41:
            n = 2;
            break;
         case 42:
            n = 39;
            break;
         case 43:
            n = 1;
            break;
         case 44:
            n = 40;
            break;
         case 45:
            n = 63;
            break;
         case 46:
            n = 34;
            break;
         case 47:
            n = 15;
            break;
         case 48:
            n = 14;
            break;
         case 49:
            n = 12;
            break;
         case 50:
            n = 27;
            break;
         case 51:
            n = 3;
            break;
         case 52:
            n = 19;
            break;
         case 53:
            n = 10;
            break;
         case 54:
            n = 57;
            break;
         case 55:
            n = 28;
            break;
         case 56:
            n = 22;
            break;
         case 57:
            n = 52;
            break;
         case 58:
            n = 53;
            break;
         case 59:
            n = 36;
            break;
         case 60:
            n = 37;
            break;
         case 61:
            n = 35;
            break;
         case 62:
            n = 30;
            break;
         default:
            n = 48;
      }
      int offset = n;
      int keySlotIndex = 0;
      int[] keys = new int[6];
      while (keySlotIndex < 6) {
         int keyBitmaskPosition = 5 - keySlotIndex;
         int keyBitmaskMaxValue = 127;
         int keyBitmaskLength = 7;
         // Key i is the 7-bit field at bit 7 times (5 - i), so key 0 comes from bits 35 to 41 and
         // key 5 from bits 0 to 6.
         int key = (int) (id >>> keyBitmaskLength * keyBitmaskPosition & keyBitmaskMaxValue);
         // Subtraction wraps modulo 128: a field of 10 with offset 46 gives minus 36, then 92.
         key -= offset;
         if (key < 0) {
            key += 128;
         }
         keys[keySlotIndex] = key;
         keySlotIndex++;
      }
      char[] aToDecodeString = ((String) phrase).toCharArray();
      for (int aToDecodeStringCharIndex = 0; aToDecodeStringCharIndex < aToDecodeString.length; aToDecodeStringCharIndex++) {
         // Keys repeat every six characters, so character 7 uses key 1.
         int key = keys[(aToDecodeStringCharIndex % keys.length)];
         // A zero key leaves the current character and every later one unchanged.
         if (key == 0) {
            break;
         }
         aToDecodeString[aToDecodeStringCharIndex] = ((char) (aToDecodeString[aToDecodeStringCharIndex] ^ key));
      }
      // Only stringTable receives the decoded text; resolvedCache keeps the source string until a
      // resolver replaces it with the resolved object.
      stringTable[zeroArrayIndex] = new String(aToDecodeString);
      return zeroArrayIndex;

   }

   private static void initTables() {
      // Slots 0, 2, 3 and 4 start as source strings, so each is decoded and resolved on first use;
      // slot 1 is preset to Integer.TYPE with its text.
      resolvedCache[0] = "";
      resolvedCache[1] = Integer.TYPE;
      stringTable[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
   }

}
