/*
 * Builds and draws a list of timing lines from a recorder's profile nodes, and links the call
 * sites that supply the text joining the numbers in each line. onRefresh calls rebuildLines when
 * refreshTimer allows it, which groups sample times by the class of each task's target and then by
 * node type, then replaces lines sorted by total, and onRender paints lines top to bottom.
 * callSite0, callSite1 and callSite2 link a MutableCallSite on first use, and its first call goes
 * through invokeBootstrap, which resolves a real target with resolveMethodHandle and rebinds the
 * site to it. Resolution reads packed long references through decodeEntry, and resolved classes,
 * methods and fields replace their string entries in decodedCache, while BootstrapLinker.cells
 * keeps the first link result or error for each slot.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

public class ProfilerOverlay extends GameHost {
   private boolean shown;
   /**
    * Set to 200 by 200 in the constructor.
    */
   private Box panelSize;
   private RenderPanel timeout;
   private boolean enabled;
   private Timer tickTimer = new Timer();
   private Timer refreshTimer = new Timer();
   private float fraction;
   private int progress;
   /**
    * Holds one rendered row per profile entry and is replaced as a whole by rebuildLines, so
    * onRender always sees either the old list or the new one.
    */
   private List<String> lines = new ArrayList();
   /**
    * Decoded text per slot, null until decodeEntry fills it; slot 1 is filled directly by
    * initConstants.
    */
   private static final String[] decodedNames;
   /**
    * Each slot holds either a String still to be resolved or the resolved Class, Method or Field,
    * which then replaces the String so later lookups skip resolution.
    */
   private static final Object[] decodedCache = new Object[5];

   /**
    * The name passed to GameHost comes from Strings.get(646), and the panel size is fixed at 200
    * by 200.
    */
   public ProfilerOverlay() {
      super(Strings.get(646), -1, ModuleCategory.swatchB);
      this.panelSize = new Box(200, 200);
   }

   @Override
   public void update() {
      super.update();
   }

   /**
    * Two passes: first bucket every sample's elapsed time, then turn each bucket into one
    * ProfileEntry whose text holds the bucket's total and average and whose total is kept
    * separately for sorting.
    */
   private void rebuildLines() {
      this.lines.clear();
      // Outer key is the runtime class of a sample task's target, inner key is the node's type,
      // and the list collects every elapsed value that falls in that pair.
      Map<Class<?>, Map<Class<?>, List<Long>>> collated = new ConcurrentHashMap();
      Recorder recorder = Dispatcher.getInstance().getRecorder();
      Set<ProfileNode2> recorded = recorder.getNodeMap().keySet();
      Iterator nodeIterator = recorded.iterator();

      while(nodeIterator.hasNext()) {
         ProfileNode2 node = (ProfileNode2)nodeIterator.next();
         List<Stopwatch> samples = node.getSamples();
         Iterator sampleIterator = samples.iterator();

         while(sampleIterator.hasNext()) {
            Stopwatch sample = (Stopwatch)sampleIterator.next();
            // computeIfAbsent creates the inner map the first time a target class is seen, so
            // later samples of that class reuse it.
            Map<Class<?>, List<Long>> bucket = collated.computeIfAbsent(sample.getTask().getTarget().getClass(), (key) -> {
               return new ConcurrentHashMap();
            });
            List<Long> times = bucket.computeIfAbsent(node.getType(), (key) -> {
               return new ArrayList();
            });
            // Duplicate elapsed values are all kept, since they count toward both the sum and the
            // average.
            times.add(sample.getElapsed());
         }
      }

      List<ProfileEntry> entries = new ArrayList();
      Iterator entryIterator = collated.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<Class<?>, Map<Class<?>, List<Long>>> entry = (Map.Entry)entryIterator.next();
         Iterator submapIterator = ((Map)entry.getValue()).entrySet().iterator();

         while(submapIterator.hasNext()) {
            Map.Entry<Class<?>, List<Long>> submap = (Map.Entry)submapIterator.next();
            // The sum is divided by 1000 with integer division, so samples of 1500 and 2700 give
            // 4200 and a total of 4.
            long total = submap.getValue().stream().mapToLong(Long::longValue).sum() / 1000L;
            // The average is taken in floating point and then truncated, so the same samples give
            // 2100.0, then 2.1, then 2; orElse(0.0) covers an empty list.
            long average = (long)(submap.getValue().stream().mapToLong(Long::longValue).average().orElse(0.0D) / 1000.0D);
            // The row reads total, joining text, average, joining text, the target's simple class
            // name, joining text, then the node type's full name; the joining text comes from the
            // three call sites.
            entries.add(new ProfileEntry(total + callSite0(647, 333508166389514L) + average + callSite1(648, 333508166389514L) + ((Class)entry.getKey()).getSimpleName() + callSite2(649, 333508166389514L) + ((Class)submap.getKey()).getName(), total));
         }
      }

      // Largest total first; List.sort is stable, so ties keep the iteration order of the
      // ConcurrentHashMap, which has no fixed order.
      entries.sort(Comparator.comparingLong(ProfileEntry::getTotal).reversed());
      // Assigns a new list instead of refilling the cleared one, so the clear above only empties
      // the list onRender held before.
      this.lines = (List)entries.stream().map(ProfileEntry::getText).collect(Collectors.toList());
   }

   @MethodHint
   public void onEvent(ScreenDrawEvent event) {
   }

   @MethodHint
   public void onUpdate(UpdateEvent event) {
   }

   private void updateFraction() {
      int interval = 10;
      if (this.tickTimer.hasElapsed(interval)) {
         float frac = 0.2F * (float)((int)(this.tickTimer.getElapsed() / (long)interval));
         this.tickTimer.reset();
         double dFactor = 3.0;
         double dimVal = 1.0;
         if (this.enabled) {
            if (this.progress < dFactor * 100.0) {
               if (this.progress == -1) {
                  this.progress = 0;
               }

               this.progress = (int)((float)this.progress + frac * 100.0F);
            }
         } else if (this.progress > 0) {
            this.progress = (int)((float)this.progress - frac * 100.0F);
         }

         if (this.progress != -1) {
            this.fraction = (float)((float)this.progress / 100.0F / dFactor * dimVal);
            this.fraction = Math.max(this.fraction, 0.0F);
            this.fraction = Math.min(this.fraction, (float)dimVal);
         } else {
            this.fraction = 0.0F;
         }

         this.shown = this.fraction > 0.0F;
      }

   }

   /**
    * Returns a site whose first target is the handle from bootstrapHandle1, with this lookup, the
    * site itself, the name and the type bound in front, so the first real call can resolve a
    * target and swap it in.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);

      try {
         // asCollector gathers all of the call's arguments into one Object[], insertArguments
         // binds the four leading values, and explicitCastArguments adapts the Object-typed result
         // and parameters to the exact site type.
         callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
         return callSite;
      } catch (Exception e) {
         // Any failure while building the handle chain is rethrown with the site's name and type
         // in the message.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * Rebuilds at most once per 3000 on refreshTimer; the timer restarts only after a rebuild, so
    * events that arrive in between do nothing.
    */
   @MethodHint
   public void onRefresh(ActionEvent2 event) {
      if (this.refreshTimer.hasElapsed(3000L)) {
         this.rebuildLines();
         this.refreshTimer.reset();
      }

   }

   /**
    * Row i is drawn at y = 8 + i * 8, so the third row (i = 2) sits at 24; each row gets a black
    * backing rectangle 8 high and as wide as its text, then the text over it.
    */
   @MethodHint
   public void onRender(RenderEvent3 event) {
      for(int i = 0; i < this.lines.size(); ++i) {
         TextRenderer txtRenderer = AppController.current.getMonitor().getTextRenderer(12, false);
         // The rectangle is drawn before the text so that the shadowed string stays on top.
         RenderUtils.drawFilledRectFloat(10.0D, 8 + i * 8, txtRenderer.getCachedStringWidth(this.lines.get(i)), 8.0D, Color.BLACK);
         txtRenderer.drawShadowedStringInt(this.lines.get(i), 10.0D, 8 + i * 8, -1);
      }

   }

   static {
      // The array must exist before initConstants runs, because initConstants writes slot 1 of it.
      decodedNames = new String[5];
      initConstants();
   }

   // Decodes the cached entry selected by the upper bits of the reference and stores the result.
   private static int decodeEntry(long ref) {
      // The bits from 46 up pick the slot, so they must give a value from 0 to 4 or the array
      // access fails.
      int idx = (int)(ref >>> 46);
      if (decodedNames[idx] != null) {
         return idx;
      } else {
         Object slot = decodedCache[idx];
         if (!(slot instanceof String)) {
            return idx;
         } else {
            int base = 0;
            // Bits 42 to 47 pick a base offset from this table, and the base is then taken off
            // every key group below.
            switch ((int)(ref >>> 42 & 63L)) {
               case 0:
                  base = 19;
                  break;
               case 1:
                  base = 29;
                  break;
               case 2:
                  base = 62;
                  break;
               case 3:
                  base = 44;
                  break;
               case 4:
                  base = 10;
                  break;
               case 5:
                  base = 53;
                  break;
               case 6:
                  base = 30;
                  break;
               case 7:
                  base = 25;
                  break;
               case 8:
                  base = 60;
                  break;
               case 9:
                  base = 35;
                  break;
               case 10:
                  base = 38;
                  break;
               case 11:
                  base = 39;
                  break;
               case 12:
                  base = 1;
                  break;
               case 13:
                  base = 31;
                  break;
               case 14:
                  base = 27;
                  break;
               case 15:
                  base = 51;
                  break;
               case 16:
                  base = 12;
                  break;
               case 17:
                  base = 48;
                  break;
               case 18:
                  base = 33;
                  break;
               case 19:
                  base = 5;
                  break;
               case 20:
                  base = 40;
                  break;
               case 21:
                  base = 21;
                  break;
               case 22:
                  base = 32;
                  break;
               case 23:
                  base = 47;
                  break;
               case 24:
                  base = 50;
                  break;
               case 25:
                  base = 16;
                  break;
               case 26:
                  base = 11;
                  break;
               case 27:
                  base = 15;
                  break;
               case 28:
                  base = 59;
                  break;
               case 29:
                  base = 14;
                  break;
               case 30:
                  base = 49;
                  break;
               case 31:
                  base = 28;
                  break;
               case 32:
                  base = 17;
                  break;
               case 33:
                  base = 56;
                  break;
               case 34:
                  base = 61;
                  break;
               case 35:
                  base = 46;
                  break;
               case 36:
                  base = 23;
                  break;
               case 37:
                  base = 52;
                  break;
               case 38:
                  base = 37;
                  break;
               case 39:
                  base = 24;
                  break;
               case 40:
                  base = 57;
                  break;
               case 41:
                  base = 2;
                  break;
               case 42:
                  base = 9;
                  break;
               case 43:
                  base = 18;
                  break;
               case 44:
                  base = 58;
                  break;
               case 45:
                  base = 43;
                  break;
               case 46:
                  base = 36;
                  break;
               case 47:
                  base = 8;
                  break;
               case 48:
                  base = 34;
                  break;
               case 49:
                  base = 45;
                  break;
               case 50:
                  base = 6;
                  break;
               case 51:
                  base = 54;
                  break;
               case 52:
                  base = 26;
                  break;
               case 53:
                  base = 4;
                  break;
               case 54:
                  base = 42;
                  break;
               case 55:
                  base = 0;
                  break;
               case 56:
                  base = 55;
                  break;
               case 57:
                  base = 13;
                  break;
               case 58:
                  base = 20;
                  break;
               case 59:
                  base = 22;
                  break;
               case 60:
                  base = 63;
                  break;
               case 61:
                  base = 7;
                  break;
               case 62:
                  base = 3;
                  break;
               default:
                  base = 41;
            }

            int[] keys = new int[6];

            for(int i = 0; i < 6; ++i) {
               // Six 7-bit groups are taken from bits 35 down to 0, and each is reduced by base
               // modulo 128; a group of 5 with base 19 gives -14, which wraps to 114.
               int k = (int)(ref >>> 7 * (5 - i) & 127L) - base;
               if (k < 0) {
                  k += 128;
               }

               keys[i] = k;
            }

            char[] chars = ((String)slot).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int k = keys[i % keys.length];
               // A zero key ends the loop, so every character from that position on is left as it
               // was.
               if (k == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ k);
            }

            // Only decodedNames is written here; decodedCache still holds the String until
            // loadClass, resolveMethod or resolveField replaces it.
            decodedNames[idx] = new String(chars);
            return idx;
         }
      }
   }

   /**
    * Slot 1 gets a class object and a name at the same time, so decodeEntry returns early for it
    * and loadClass returns the stored class without calling forName.
    */
   private static void initConstants() {
      decodedCache[0] = "";
      decodedCache[1] = Integer.TYPE;
      decodedNames[1] = "java/lang/Integer";
      decodedCache[2] = "";
      decodedCache[3] = "";
      decodedCache[4] = "";
   }

   /**
    * Resolves a slot to a Class, calling Class.forName on the decoded name only while the slot
    * still holds a String, and caches the result for later calls.
    */
   private static Class loadClass(long ref) {
      int refIdx = decodeEntry(ref);
      Object cached = decodedCache[refIdx];

      try {
         if (cached instanceof String) {
            Class resolved = Class.forName(decodedNames[refIdx]);
            decodedCache[refIdx] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         // Only the text of the original exception is kept, not the exception itself or its stack
         // trace.
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Resolves a slot's decoded text of the form owner, name, then one class reference per
    * parameter and finally the return type, all split by char 8, with class references in base 36;
    * the first match found replaces the String in decodedCache.
    */
   private static Method resolveMethod(long mref) {
      int mrefIdx = decodeEntry(mref);
      Object cached = decodedCache[mrefIdx];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String data = decodedNames[mrefIdx];
         // Char 8 is the field separator here, so the owner reference and the name must not
         // contain it.
         int dataIdx = data.indexOf(8);
         long owmRef = Long.parseLong(data.substring(0, dataIdx), 36);
         Class owner = loadClass(owmRef);
         int nextIdx = dataIdx + 1;
         dataIdx = data.indexOf(8, nextIdx);
         String name = data.substring(nextIdx, dataIdx);
         int sepCount = -1;
         int searchIdx = dataIdx;

         // Counts the separators after the name, one per type reference: for owner, name, p1, p2,
         // r, each followed by a separator, the loop runs four times and leaves sepCount at 3, so
         // paraCount is 2.
         do {
            ++sepCount;
            searchIdx = data.indexOf(8, searchIdx + 1);
         } while(searchIdx > -1);

         int paraCount = sepCount - 1;
         Class[] paraTypes = new Class[paraCount];
         int idx = dataIdx + 1;

         Class returnType = null;
         // Each reference is loaded in turn, so when the loop ends returnType holds the last one
         // and paraTypes holds all the ones before it.
         for(int i = 0; i < sepCount; ++i) {
            int nIdx = data.indexOf(8, idx);
            long cRef = Long.parseLong(data.substring(idx, nIdx), 36);
            returnType = loadClass(cRef);
            if (i < paraCount) {
               paraTypes[i] = returnType;
            }

            idx = nIdx + 1;
         }

         // First pass looks only at methods declared on the owner and then on each superclass,
         // stopping once java.lang.Object has been checked.
         Class current = owner;
         while(true) {
            Method m = findDeclaredMethod(current, name, returnType, paraCount, paraTypes);
            if (m != null) {
               decodedCache[mrefIdx] = m;
               return m;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            // A null superclass means the walk cannot reach Object; another packed class reference
            // is loaded and this pass stops.
            if (current == null) {
               loadClass(228858540897130L);
               break;
            }
         }

         // Second pass searches, depth first, the interfaces of the owner and of each superclass,
         // so a match declared on a class always wins over one declared on an interface.
         current = owner;

         while(true) {
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
               for(int i = 0; i < ifaces.length; ++i) {
                  Method m = findMethodInInterfaces(ifaces[i], name, returnType, paraCount, paraTypes);
                  if (m != null) {
                     decodedCache[mrefIdx] = m;
                     return m;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = loadClass(228858540897130L);
            }
         }

         // Reached only when both passes fail; the message lists owner, return type, name and the
         // parameter types.
         StringBuffer buf = new StringBuffer();
         buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < paraCount; ++i) {
            buf.append(paraTypes[i].getName());
            if (i + 1 < paraCount) {
               buf.append(", ");
            }
         }

         buf.append(')');
         throw new RuntimeException(buf.toString());
      }
   }

   /**
    * Same layout as resolveMethod but with exactly three parts: owner reference, field name and
    * field type reference; at each level the class's own fields are checked before its interfaces.
    */
   private static Field resolveField(long fref) {
      int frefIdx = decodeEntry(fref);
      Object cached = decodedCache[frefIdx];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String data = decodedNames[frefIdx];
         int dataIdx = data.indexOf(8);
         long owmRef = Long.parseLong(data.substring(0, dataIdx), 36);
         Class owner = loadClass(owmRef);
         int nextIdx = dataIdx + 1;
         dataIdx = data.indexOf(8, nextIdx);
         String name = data.substring(nextIdx, dataIdx);
         nextIdx = dataIdx + 1;
         // The type reference runs to the end of the text, so it has no trailing separator.
         long tRef = Long.parseLong(data.substring(nextIdx), 36);
         Class t = loadClass(tRef);

         Class ownerSC = owner;
         // Walks up from the owner, checking its declared fields and then its interface fields,
         // and at a null superclass carries on from a class loaded from a fixed packed reference.
         while(true) {
            Field f = findDeclaredField(ownerSC, name, t);
            if (f != null) {
               decodedCache[frefIdx] = f;
               return f;
            }

            Class[] ifaces = ownerSC.getInterfaces();
            if (ifaces != null) {
               for(int i = 0; i < ifaces.length; ++i) {
                  f = findFieldInInterfaces(ifaces[i], name, t);
                  if (f != null) {
                     decodedCache[frefIdx] = f;
                     return f;
                  }
               }
            }

            // The failure is thrown only after java.lang.Object itself has been checked.
            if (ownerSC.getName().equals("java.lang.Object")) {
               StringBuffer buf = new StringBuffer();
               buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(t.getName()).append(' ').append(name);
               throw new RuntimeException(buf.toString());
            }

            ownerSC = ownerSC.getSuperclass();
            if (ownerSC == null) {
               ownerSC = loadClass(228858540897130L);
            }
         }
      }
   }

   /**
    * Returns the first declared method, in getDeclaredMethods order, whose name matches, whose
    * return type is the same Class object and whose parameter types match one by one.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int pc, Class[] pt) {
      Method[] meths = owner.getDeclaredMethods();
      Method[] candidates = meths;
      int count = meths.length;

      for(int j = 0; j < count; ++j) {
         Method m = candidates[j];
         if (m.getName().equals(name) && m.getReturnType() == returnType) {
            Class[] mpt = m.getParameterTypes();
            if (mpt.length == pc) {
               int i = 0;
               // i stops at the first parameter that differs, so i equals pc only when every
               // parameter matches; with pc of 0 any method with the right name and return type
               // matches.
               while(i < pc && mpt[i] == pt[i]) {
                  ++i;
               }

               if (i == pc) {
                  return m;
               }
            }
         }
      }

      return null;
   }

   /**
    * Depth first: methods declared on this interface first, then each super-interface in declared
    * order, and the first hit is returned.
    */
   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int pc, Class[] pt) {
      Method m = findDeclaredMethod(owner, name, returnType, pc, pt);
      if (m != null) {
         return m;
      } else {
         Class[] ifaces = owner.getInterfaces();
         if (ifaces != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               m = findMethodInInterfaces(ifaces[i], name, returnType, pc, pt);
               if (m != null) {
                  return m;
               }
            }
         }

         return null;
      }
   }

   /**
    * A field matches only when both its name and its exact declared type match.
    */
   private static Field findDeclaredField(Class owner, String name, Class t) {
      Field[] fields = owner.getDeclaredFields();
      Field[] candidates = fields;
      int count = fields.length;

      for(int j = 0; j < count; ++j) {
         Field f = candidates[j];
         if (f.getName().equals(name) && f.getType() == t) {
            return f;
         }
      }

      return null;
   }

   /**
    * Same depth-first order as findMethodInInterfaces, applied to fields.
    */
   private static Field findFieldInInterfaces(Class owner, String name, Class t) {
      Field f = findDeclaredField(owner, name, t);
      if (f != null) {
         return f;
      } else {
         Class[] ifaces = owner.getInterfaces();
         if (ifaces != null) {
            for(int i = 0; i < ifaces.length; ++i) {
               f = findFieldInInterfaces(ifaces[i], name, t);
               if (f != null) {
                  return f;
               }
            }
         }

         return null;
      }
   }

   /**
    * Throws the given throwable unchanged, checked or not, because the cast to T is erased at
    * runtime; the RuntimeException return type lets callers write throw in front of the call.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
      throw (T) throwable;
   }

   /**
    * Links cell 0 once and then calls its target with the int and long given; a LinkageError from
    * linking is stored, so every later call fails with that same error.
    */
   private static String callSite0(int mref, long extra) {
      BootstrapLinker linked = BootstrapLinker.cells.get(0);
      if (linked == null) {
         try {
            // If two threads link at the same time, keep lets only the first result be stored and
            // both go on with it.
            linked = BootstrapLinker.keep(0, BootstrapLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String shape, which the explicit String cast and
         // the int and long parameters give.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(mref, extra);
      } catch (Throwable thrown) {
         throw BootstrapLinker.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Same as callSite0 but uses cell 2, so it gets its own call site and its own resolved target.
    */
   private static String callSite1(int mref, long extra) {
      BootstrapLinker linked = BootstrapLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(2, BootstrapLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(mref, extra);
      } catch (Throwable thrown) {
         throw BootstrapLinker.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Same as callSite0 but uses cell 3.
    */
   private static String callSite2(int mref, long extra) {
      BootstrapLinker linked = BootstrapLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(3, BootstrapLinker.site(bootstrapHandle0(), MethodHandles.lookup(), "", intLongStringType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(mref, extra);
      } catch (Throwable thrown) {
         throw BootstrapLinker.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Finds, once, a static of this class with the invokeBootstrapType signature and keeps it in
    * cell 4; bootstrap uses it as every new site's first target.
    */
   private static MethodHandle bootstrapHandle1() {
      BootstrapLinker linked = BootstrapLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(4, MethodHandles.lookup().findStatic(ProfilerOverlay.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflection failures are turned into the matching LinkageError so that the cell can
            // store them.
            linked = BootstrapLinker.keep(4, null, BootstrapLinker.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Like bootstrapHandle1 but for cell 1, with the lookupCallSiteType signature; the call sites
    * pass this handle to BootstrapLinker.site.
    */
   private static MethodHandle bootstrapHandle0() {
      BootstrapLinker linked = BootstrapLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(1, MethodHandles.lookup().findStatic(ProfilerOverlay.class, "", lookupCallSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinker.keep(1, null, BootstrapLinker.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The signature (Lookup, String, MethodType) returning CallSite, which bootstrap has.
    */
   private static MethodType lookupCallSiteType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The signature (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, which
    * invokeBootstrap has.
    */
   private static MethodType invokeBootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The (int, long)String shape of each call site.
    */
   private static MethodType intLongStringType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Runs only on the first call through a site: it resolves the real target, points the site at
    * it so later calls skip this step, then answers this first call with the same arguments.
    */
   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType targetType, Object[] rawArgs) {
      try {
         // The last argument is the packed long reference, so callSite0(647, x) gives rawArgs of
         // 647 and x and resolves x.
         long mref = (Long)rawArgs[rawArgs.length - 1];
         MethodHandle target = resolveMethodHandle(lookup, callSite, name, targetType, mref);
         // The cast adapts the resolved handle to the site's exact type, which setTarget requires.
         callSite.setTarget(MethodHandles.explicitCastArguments(target, targetType));
         // The target is spread over all the raw arguments, and the trailing long is accepted and
         // dropped by the handle from resolveMethodHandle.
         return target.asSpreader(Object[].class, rawArgs.length).invoke(rawArgs);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * The first character of the name picks the kind of handle, and ref picks the member; the
    * result takes one extra trailing long so that it matches the site's shape.
    */
   private static MethodHandle resolveMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType targetType, long ref) {
      char kind = name.charAt(0);
      MethodHandle base = null;
      Field field = null;
      Method method = null;

      try {
         // Characters 219 and 238 give an instance field getter and setter, 115 and 88 give a
         // static getter and setter, and any other character resolves a method.
         if (kind != 219 && kind != 238 && kind != 115 && kind != 88) {
            method = resolveMethod(ref);
            Class<?> owner = method.getDeclaringClass();
            String realName = method.getName();
            Class<?> returnType = method.getReturnType();
            MethodType methodType = MethodType.methodType(returnType, method.getParameterTypes());
            if (kind == 203) {
               base = lookup.findVirtual(owner, realName, methodType);
            } else if (kind == 113) {
               base = lookup.findStatic(owner, realName, methodType);
            } else {
               // Any kind other than 203 (virtual) and 113 (static) gets a special handle with the
               // owner as caller.
               base = lookup.findSpecial(owner, realName, methodType, owner);
            }
         } else {
            field = resolveField(ref);
            Class<?> owner = field.getDeclaringClass();
            String realName = field.getName();
            Class<?> fieldType = field.getType();
            if (kind == 219) {
               base = lookup.findGetter(owner, realName, fieldType);
            } else if (kind == 238) {
               base = lookup.findSetter(owner, realName, fieldType);
            } else if (kind == 115) {
               base = lookup.findStaticGetter(owner, realName, fieldType);
            } else {
               base = lookup.findStaticSetter(owner, realName, fieldType);
            }
         }

         // Adds an ignored long at the last parameter position, the one the site uses for the
         // reference.
         return MethodHandles.dropArguments(base, targetType.parameterCount() - 1, Long.TYPE);
      } catch (Exception e) {
         StringBuilder msg = new StringBuilder();
         // The message names the member resolved so far, if there is one, and the original
         // exception's text.
         msg.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(msg.toString());
      }
   }

   /**
    * A write-once cell per link slot holding either a value or the LinkageError from linking it.
    */
   private static final class BootstrapLinker {
      /**
       * Five slots: 0, 2 and 3 for the three call sites, 1 and 4 for the two handles.
       */
      static final AtomicReferenceArray<BootstrapLinker> cells = new AtomicReferenceArray(5);
      final Object value;
      final LinkageError error;

      BootstrapLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Stores a result only if the slot is still empty, then returns whatever the slot holds, so
       * every caller sees the first stored result.
       */
      static BootstrapLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new BootstrapLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a failed link never gets retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the given bootstrap handle and accepts the result only if it is a CallSite whose
       * target type equals the MethodType passed as the third argument.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(made);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns the cause if it is already a LinkageError; otherwise picks IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError by exception type, with IncompatibleClassChangeError
       * for anything else.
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

            // The cause is the original exception's own cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrowUnchecked, used by the call sites to pass on whatever the
       * target throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
